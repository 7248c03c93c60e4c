/*
 * Captures proof photos for one address or one order. It saves them under a local folder, uploads
 * them to S3, shows them in a slider, and records them on the address or order held in
 * SessionCache. The flow is: takeImage launches the camera into a temporary file, and
 * onActivityResult passes that file to generateLowQualityImage. saveImageToAws then uploads it,
 * adds it to the slider, and finishes with updateAddressScenario or updateOrder. The local folder,
 * the S3 key prefix and the file prefix all come from accepted, podDigital and the active scenario
 * and address. For that reason onCreate sets those fields before it may call takeImage. mImageUri
 * carries the current photo between these steps and survives recreation through the saved state.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.UtilS3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TakePhotoFragment extends DialogFragment implements
        BaseSliderView.OnSliderClickListener,
        ViewPagerEx.OnPageChangeListener,
        RemoteProductDao.onUpdateComplete{

    /**
     * The three keys name the arguments read in onCreate; the close flag is read with the literal
     * "cerrarboolean".
     */
    public static final String TAG = "Drivin_Take_Photo",
            KEY_ADDRESS = "address",
            KEY_ORDEN = "orden",
            KEY_PODDIGITAL = "poddigital";

    static final int REQUEST_TAKE_PHOTO = 1;

    // Aqui se guardará al latest image obtenida por el intent con camara.
    private Uri mImageUri;

    // Slider para mostrar todas las imagenes guardadas en el celular.
    private SliderLayout mDemoSlider;

    // Es el boton para tomar la imagen.
    private FloatingActionButton mFloatingActionButton;

    // Objeto Address que fue pasado como parametro al objeto.
    private Address mAddress;

    //objeto Orden  que  Fue  pasado como  parametro al objeto.
    private Orden mOrden;

    // Aqui se guardaran el path de las imagenes que vamos a mostrar.
    public ArrayList<String> mImages;

    /**
     * True only when an address exists and its first order has status id 2, 3 or 8. It picks
     * "picture"/"accepted" over "rejected" in file names and folders.
     */
    boolean accepted;

    /**
     * Esta es la instancia de contexto que será pasada a las clases que lo necesiten.
     */
    private static Context mContext;

    /**
     * Reused from the fragment manager by tag when one exists. It is shown in onActivityResult and
     * dismissed in saveImageToAws or on an upload error.
     */
    private ProgressDialogFragment mProgressDialogFragment;


    // Codigo para identificar si se tomó foto satisfactoriamente.
    private int REQUEST_IMAGE_CAPTURE = 1;


    private AmazonS3 s3;
    /**
     * Built from UtilS3 in onCreate; saveImageToAws uses it to queue uploads.
     */
    private TransferUtility transferUtility;
    /** Objeto observer que me servirá para saber el progreso de mi envio. */
    private TransferObserver observer;


    /**
     *  Este es el formato del path de la imagen
     *       pod/scenarios/[scenario_id]/address_scenarios/[address_scenario_id]/
     */
    private String photo_file_format_address = "pod/scenarios/%1$d/address_scenarios/%2$d/";

    /**
     *  Este es el formato del path de la imagen de cada orden
     *       pod/scenarios/[scenario_id]/addresses/[address_id]/orders/[order_id]/
     */
    private String photo_file_format_orden = "pod/scenarios/%1$d/addresses/%2$d/orders/%3$d/";
    /**
     * The S3 key of the last upload: the images path followed by the file name. For example,
     * scenario 12, address scenario 345 and "picture123.jpg" give
     * "pod/scenarios/12/address_scenarios/345/picture123.jpg".
     */
    private String mFinalPath;
    /**
     * The address code, or the order code when there is no address. It is used as the slider
     * description.
     */
    private String mGeneric_name;
    /**
     * When true, it overrides accepted. File prefix, folder and address flag all become the
     * "poddigital" variants.
     */
    private boolean podDigital;
    /**
     * When true, updateAddressScenario returns the address to the calling activity and finishes
     * it.
     */
    private boolean cerrarActivity;

    public boolean has_images = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        // Arguments must have been set. A missing bundle makes the reads below fail.
        Bundle bundle = getArguments();
        mAddress = bundle.getParcelable(KEY_ADDRESS);
        mOrden = bundle.getParcelable(KEY_ORDEN);
        podDigital = bundle.getBoolean(KEY_PODDIGITAL);
        cerrarActivity = bundle.getBoolean("cerrarboolean");

        // The application context is kept so that toasts and the transfer service do not depend on
        // this activity instance.
        mContext = getActivity().getApplicationContext();

        UtilS3 utilS3 = new UtilS3(getActivity());
        transferUtility = utilS3.getTransferUtility();

        // Evaluated before takeImage, because getLocalImagesDir reads accepted to choose the
        // folder. An address must have at least one order.
        accepted = mAddress != null && ((mAddress.getOrders().get(0).getOrder_status_id()==2 || mAddress.getOrders().get(0).getOrder_status_id()==3 || mAddress.getOrders().get(0).getOrder_status_id()==8));

        // Opens the camera at once when the address has no images, or otherwise when the order has
        // none. This happens before any view exists, and the result comes back through
        // onActivityResult.
        if(mAddress!=null && mAddress.getImages().size()==0) takeImage();
        else if(mOrden != null && mOrden.getImages().size() == 0)
            takeImage();

        // Restores the pending capture Uri so onActivityResult can still find the file if the
        // activity was recreated while the camera was open.
        if(savedInstanceState != null && savedInstanceState.getParcelable("image_uri") != null)
            mImageUri = savedInstanceState.getParcelable("image_uri");



    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_take_photo, container, false);

        // Neither item was passed, so the host activity is closed. The early return below keeps
        // the later steps from reading null items.
        if(mAddress == null && mOrden == null) getActivity().finish();

        mDemoSlider = (SliderLayout) view.findViewById(R.id.slider);
        mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.mFloatingActionButton);
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                takeImage();
            }
        });

        mProgressDialogFragment = (ProgressDialogFragment)
                getFragmentManager().findFragmentByTag("fragment_dialog_progress");

        if(mProgressDialogFragment==null){
            mProgressDialogFragment = new ProgressDialogFragment();
            Bundle args_progress = new Bundle();
            mProgressDialogFragment.setArguments(args_progress);
        }

        if( mOrden == null && mAddress == null) {
            dismissAllowingStateLoss();
            return view;
        }

        // Fills the slider with photos already saved in this item's folder; has_images is true
        // when at least one was found.
        mImages = retrieveList();

        has_images = mImages.size()!=0;


        mGeneric_name =  mAddress == null ? mOrden.getCode() : mAddress.getCode();


        onCompleteGenerate();

        return view;
    }

    /**
     * Adds one slider page per stored path with the generic name as description. The slider
     * settings are applied again on each pass, so an empty list leaves the slider unconfigured.
     */
    public void onCompleteGenerate() {
        for(String file : mImages) {
            Log.i(TAG, "onCompleteGenerate: " + file);

            TextSliderView textSliderView = new TextSliderView(getActivity());
            textSliderView
                    .description(mGeneric_name)
                    .image(new File(file))
                    .setScaleType(BaseSliderView.ScaleType.Fit)
                    .setOnSliderClickListener(this)
            ;
            //add your extra information
            textSliderView.bundle(new Bundle());
            textSliderView.getBundle()
                    .putString("extra", mGeneric_name);
            mDemoSlider.addSlider(textSliderView);
            // set Slider Transition Animation
            mDemoSlider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            mDemoSlider.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            mDemoSlider.setCustomAnimation(new DescriptionAnimation());
            mDemoSlider.setDuration(10000);
            mDemoSlider.addOnPageChangeListener(this);
        }
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("image_uri", mImageUri);
    }

    @Override
    public void onResume() {
        // The S3 TransferUtility runs its transfers through TransferService, so the service is
        // started before any upload can be queued.
        mContext.startService(new Intent(mContext, TransferService.class));
        super.onResume();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Con esta función lograremos llenar nuestra lista de imagenes con todas las imagenes que existan.
     * @return ArrayList
     */
    public ArrayList<String> retrieveList(){
        ArrayList<String> fileList = new ArrayList<String>();

        /** Obtenemos el directorio para buscar nuestras imagenes. */
        File parent_dir = getLocalImagesDir();

        //Get list of files name from directory
        //and print them
        Log.d("Files", "Path: " + parent_dir.getAbsolutePath());
        // listFiles returns null when the folder does not exist yet, and the list is then empty.
        // The "tmp" files that takeImage creates share this folder and fail the name filter, so
        // only processed photos are listed.
        File[] files = parent_dir.listFiles();

        if(files != null) {
            Log.d("Files", "Size: " + files.length);
            for (int i = 0; i < files.length; i++) {

                String fileName = files[i].getName();

                // A file is kept only if it starts with one of the prefixes generateLowQualityImage
                // writes ("picture", "rejected" or "poddigital") and contains ".jpg".
                if(fileName.matches("(picture|rejected|poddigital).*") && fileName.contains(".jpg")) {
                    fileList.add(files[i].getAbsolutePath());
                    Log.d("Files", "Pics: " + files[i].getAbsolutePath());
                }

                Log.d("Files", "FileName:" + files[i].getName());
            }
        }
        return  fileList;
    }








    /**
     * If either the camera or the storage permission is missing, both are requested with code 1
     * and nothing is launched in this call.
     */
    public void takeImage(){

        int permissionCheck = ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.CAMERA);
        int permissionCheck2 = ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);

        //if permission is needed
        if (permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED){

            //request access
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        }else{
            //permission has already been granted
            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Only proceeds when some app can handle the capture intent.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File tempImage;
                try {
                    tempImage = createTemporaryFile("tmp", ".jpg");
                } catch (IOException e) {
                    Toast.makeText(mContext,R.string.error_picture_not_saved,Toast.LENGTH_SHORT).show();
                    return;
                }
                // Null means storage permission was just requested, so no capture starts.
                if(tempImage == null) return;
                // The Uri is stored before launching because the camera writes the photo to
                // EXTRA_OUTPUT and returns no image data. onActivityResult finds the file through
                // this field.
                mImageUri = Uri.fromFile(tempImage);

                // Consolo el path file
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(tempImage));
                takePictureIntent.putExtra("android.intent.extra.screenOrientation", ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Replaces the full-size capture in mImageUri with a smaller, upright JPEG whose prefix marks
     * it as accepted, rejected or poddigital.
     */
    public void generateLowQualityImage(){

        //        We replace real file with a more pixelated one.
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder rounds the sample size down to a power of two, so 5 acts as 4. A 4000x3000
        // capture decodes to 1000x750.
        options.inSampleSize = 5;

        Bitmap original = BitmapFactory.decodeFile(mImageUri.getPath(), options);

        /** Aqui se guardará la imagen transformada de la matriz. */
        Bitmap rotatedBitmap;
        Matrix matrix = new Matrix();

        /** Con este valor tendremos la rotacion que Exif nos está indicando. */
        float rotation = 0;

        try {
            // The orientation is read from the full-size file still on disk. Flipped or unknown
            // orientations keep rotation at 0.
            ExifInterface exif = new ExifInterface(mImageUri.getPath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);


            // Ahora rotaremos la imagen.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
            }


        } catch (IOException e) {
            e.printStackTrace();
        }

        // rotacionamos la matriz.
        matrix.postRotate(rotation);

        // If decoding failed, mImageUri stays on the full-size capture and that file is uploaded
        // as is.
        if(original == null) return;

        // A 90 or 270 rotation swaps the dimensions, so the 1000x750 example becomes 750x1000. The
        // filter flag smooths the rotated pixels.
        rotatedBitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);

        // Guardamos con imagen comprimida
        FileOutputStream out;

        File compressedFile;

        File file_to_delete = new File(mImageUri.getPath());
        // The full-size capture is removed once the compressed copy is written. If the write
        // fails, mImageUri still names the full-size capture.

        try {
            String prefijo = accepted ? "picture" : "rejected";
            // File.createTempFile adds a unique number to the prefix, which gives names such as
            // "picture123.jpg" that retrieveList later matches.
            compressedFile = createTemporaryFile( podDigital ? "poddigital" : prefijo,".jpg");

            out = new FileOutputStream(compressedFile);

            try {
                // Quality 60 of 100. The stream is closed even when compression throws.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
            } finally {
                out.close();
            }

            file_to_delete.delete();

            Log.i(TAG, "generateLowQualityImage: " + compressedFile.toString());

            // From here saveImageToAws uploads and lists the compressed file, whose name becomes
            // the S3 key suffix.
            mImageUri = Uri.fromFile(compressedFile);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns null after requesting storage permission when it is missing. Otherwise it creates
     * the item's folder if needed and a uniquely named file inside it.
     */
    public File createTemporaryFile(String part, String ext) throws IOException {

        // Primero revisamos si tenemos el acceso para guardar en el external storage.
        int permissionCheck2 = ActivityCompat.checkSelfPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck2 != PackageManager.PERMISSION_GRANTED ) {
            // request access
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            return null;
        }

        File tempDirectory = getLocalImagesDir();

        if(!tempDirectory.exists()) tempDirectory.mkdirs();

        File compressedFile = File.createTempFile(part,ext, tempDirectory);
        return  compressedFile;
    }

    /**
     * The path is appended to mImages so the next update call records it. Its caption comes from
     * the active address in SessionCache, not from mGeneric_name.
     */
    public void addImageToSlider(String url){
        TextSliderView textSliderView;
        mImages.add(url);

        textSliderView = new TextSliderView(mContext);
        textSliderView
                .description(SessionCache.getCache(mContext).getActiveAddress().getAddress_1())
                .image(new File(url))
                .setScaleType(BaseSliderView.ScaleType.Fit)
                .setOnSliderClickListener(this)
        ;
        //add your extra information
        textSliderView.bundle(new Bundle());
        textSliderView.getBundle()
                .putString("extra", SessionCache.getCache(mContext).getActiveAddress().getAddress_1());

        mDemoSlider.addSlider(textSliderView);
    }


    /**
     * The order gets the full local paths from mImages. An address instead gets bare file names.
     * The order is then sent through RemoteProductDao, whose completion calls
     * onTaskUpdateProductsOffline.
     */
    public void updateOrder(){
        mOrden.setHasImages(true);
        mOrden.setImages(mImages);
        SessionCache.getCache(mContext).setActiveOrden(mOrden);
        RemoteProductDao remoteProductDao = new RemoteProductDao(mContext);
        remoteProductDao.setListener(this);

        Vehicle mVehicle = SessionCache.getCache(mContext).getActiveVehicle();
        remoteProductDao.updateByOrder(mVehicle.getOrganizationId(),mOrden.getId(),mOrden,mVehicle);
    }


    /**
     * The deploy date of the active scenario, used as a folder segment so each deployment keeps
     * its own photos.
     */
    private String getDateDir() {
        return SessionCache.getCache(getActivity()).getActiveScenario().getDeploy_date();
    }

    /**
     * Esta funcion devolverá el path donde se deben localizar las imagenes en el external storage si es que hubieran.
     * @return
     */
    private File getLocalImagesDir(){
        // For example, rejected and not poddigital, with deploy date D, scenario 12 and address
        // scenario 345, gives Pictures/.drivin/D/rejected/pod/scenarios/12/address_scenarios/345/.
        String prefix_status = accepted ? "accepted" : "rejected";
        String prefix_total = podDigital ?  "poddigital" : prefix_status;

        String base_dir =  "/.drivin/"+ getDateDir()+"/"+prefix_total+"/" + getImagesPath();
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)+base_dir);
    }


    /**
     * Funcion que será usada como un helper para obtener las carpetas de las imagenes.
     * @return String
     */
    private String getImagesPath(){
        // Requires an active scenario and address in SessionCache. The same relative path serves
        // as the local subfolder and the S3 key prefix.
        SessionCache sessionCache = SessionCache.getCache(getActivity());
        int active_scenario_id = sessionCache.getActiveScenario().getId();
        int active_address_id = sessionCache.getActiveAddress().getId();

        // With no address, the order layout is used. Scenario 12, active address 7 and order 99
        // give "pod/scenarios/12/addresses/7/orders/99/".
        if(mAddress == null){
            int active_order_id = mOrden.getId();
            return String.format(photo_file_format_orden,
                    active_scenario_id,active_address_id,active_order_id
            );
        }else {
            return String.format(photo_file_format_address,
                    active_scenario_id,mAddress.getAddressScenarioId()
            );
        }
    }

    /**
     *  Sube la imagen a S3 y la agrega al slider.
     *  key: pod/scenarios/[scenario_id]/address_scenarios/[address_scenario_id]/[IMAGE_NAME]
     */
    public void saveImageToAws(){

        // Null when no capture was started, for example because a permission was missing.
        if(mImageUri == null) {
            Toast.makeText(mContext,R.string.error_picture_not_saved,Toast.LENGTH_SHORT).show();
            return;
        }

        // The last path segment is the file name, such as "picture123.jpg". It is appended to the
        // prefix to form the key.
        String imageName = mImageUri.getLastPathSegment();

        mFinalPath = getImagesPath();
        mFinalPath += imageName;

        final String IMAGEN_PATH = mImageUri.getPath();

        File file = new File(IMAGEN_PATH);

        // Initiate the upload
        Log.i(TAG, "saveImageToAws: " + mFinalPath);
        // Queues the upload to the bucket named in resources and returns at once; the transfer
        // runs in the background.
        observer = transferUtility.upload(mContext.getString(R.string.s3_bucket),mFinalPath , file);

        // Only errors get a response. Progress and state changes are ignored.
        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            @Override
            public void onError(int id, Exception ex) {
                if(mContext != null) Toast.makeText(mContext, mContext.getString(R.string.s3_upload_error), Toast.LENGTH_SHORT).show();

                Answers.getInstance().logCustom(new CustomEvent("Upload Photo Error")
                                .putCustomAttribute("description", ex.getLocalizedMessage())
                                .putCustomAttribute("vehicle_id",SessionCache.getCache(mContext).getActiveVehicle().getVehicleId()));

                // The dialog may already be gone because it is dismissed right after queuing, so
                // it is only dismissed again when still attached.
                if(mProgressDialogFragment.isAdded()) mProgressDialogFragment.dismissAllowingStateLoss();
            }
        });

        // The dialog closes as soon as the upload is queued. The slider and records below are
        // updated before the transfer ends, and a later failure only shows the error toast and
        // logs an event.
        mProgressDialogFragment.dismissAllowingStateLoss();

        addImageToSlider(IMAGEN_PATH);

        // The address takes precedence over the order when both were passed.
        if (mAddress != null) updateAddressScenario();
        else if( mOrden != null) updateOrder();
    }

    @Override
    public void onStop() {
        if(observer!=null) {
            // Detaches the upload listener so its callbacks do not reach a stopped fragment. The
            // transfer itself keeps running.
            observer.cleanTransferListener();
        }
        super.onStop();
    }

    /**
     * Sets one flag on the address, checked in this order: poddigital first, then accepted
     * (image), then rejected.
     */
    public void updateAddressScenario() {
        SessionCache sessionCache = SessionCache.getCache(mContext);
        if(podDigital){
            mAddress.setmHasImagePod(true);
        }else {
            if(accepted){
                mAddress.setHasImage(true);
            }else{
                mAddress.setmHasImageRejected(true);
            }
        }
        // The address lists file names, as RoutesActivity and the server compare them; names it
        // already holds are kept.
        ArrayList<String> images = mAddress.getImages();
        // For example, the address holds "picture1.jpg" and mImages holds paths ending in
        // picture1.jpg and picture2.jpg. Only "picture2.jpg" is added.
        for (String image : mImages) {
            if (!images.contains(new File(image).getName())) images.add(new File(image).getName());
        }
        mAddress.setImages(images);
        // Marks the address for a later sync, then writes it as the active address and into the
        // cached address list.
        mAddress.setShouldUpdate(true);
        sessionCache.setActiveAddress(mAddress);
        sessionCache.updateAddressList(mAddress);

        if(cerrarActivity){
            Intent mIntentBack = new Intent();
            // The caller receives result code 201 and the updated address as a Parcelable.
            mIntentBack.putExtra("result", 201);
            mIntentBack.putExtra("address", (Parcelable) mAddress);
            getActivity().setResult(Activity.RESULT_OK, mIntentBack);
            getActivity().finish();
        }
    }

    /** A continuación configuramos la foto que fue tomada con CAMERA y quedó almacenada en el sistema del celular. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a completed capture is processed. Cancelled captures and other request codes pass
        // straight to the superclass.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {

            has_images = true;
            mProgressDialogFragment.show(getActivity(),mContext.getString(R.string.progress_processing),getString(R.string.progress_processing));

            // Runs in this order on the main thread: the image must be compressed and mImageUri
            // moved to it before the upload reads that Uri.
            generateLowQualityImage();
            saveImageToAws();

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTaskUpdateProductsOffline() {
        // Callback from RemoteProductDao after updateOrder; it only confirms the save with a
        // toast.
        Toast.makeText(mContext, mContext.getString(R.string.dialog_picture_saved_success), Toast.LENGTH_SHORT).show();
    }
}
