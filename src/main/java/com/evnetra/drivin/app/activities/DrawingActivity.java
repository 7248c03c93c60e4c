/*
 * Collects a signature and a short list of custom fields for the session's active address, saves
 * them and closes. On start it reads the active address and its first order from SessionCache.
 * When TipoVisita.checkIsRetiro accepts the order's visit type, it shows a RetiroFinalObject read
 * from Realm. It lists the address's custom fields in an editable RecyclerView and, if a
 * signature*.jpg file is already in the address's local folder, shows the newest one in place of
 * the drawing pad. The adapter writes edits straight into the shared CustomField objects and sets
 * validRut, and the accept button reads both. Accept then either saves the drawn bitmap, starts an
 * S3 upload and marks the address as signed, or updates the address without a signature.
 */
package com.evnetra.drivin.app.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.HttpMethod;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.realmObjects.RetiroFinalObject;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;
import com.evnetra.drivin.app.utils.DrawingView;
import com.evnetra.drivin.app.utils.UtilS3;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class DrawingActivity extends AppCompatActivity implements DrawingView.DrawingOperations{

    /**
     * Realm row whose order_id matches the first order, or null when there is none;
     * makeVisibleText checks for null before reading it.
     */
    private RetiroFinalObject retiroFinalObject;
    /**
     * Opened lazily by getRetiroFinalObject and closed in onDestroy, so it stays null for orders
     * that are not retiro visits.
     */
    private Realm realm;

    RelativeLayout mLayoutErase;
    RelativeLayout mLayoutAccept;
    private ImageView mInitialImage;
    DrawingView dv;

    private Address mAddress;
    /**
     * Newest signature*.jpg found by the folder scan in onCreate, later replaced by the file that
     * saveSignature writes.
     */
    private File mSignatureFile;
    private RecyclerView mRecyclerView;
    private ProgressDialogFragment mProgressDialogFragment;
    /**
     * Kept in a field because Picasso holds a Target only by a weak reference, so an unreferenced
     * target could be collected before the bitmap arrives.
     */
    private BitmapTarget mBitmapTarget;
    private AmazonS3 s3;
    private TransferUtility transferUtility;
    private String mFinalPath;
    /**
     * Upload handle from saveImageToAws; onPause detaches its listener.
     */
    private TransferObserver observer;

    private Orden mOrden;

    /**
     * Two-argument format filled by getImagesPath: scenario 12 and address scenario 34 give
     * "pod/scenarios/12/address_scenarios/34/", ending in a slash so a file name can be appended
     * directly.
     */
    private String photo_file_format_address = "pod/scenarios/%1$d/address_scenarios/%2$d/";

    /**
     * Extra written by getIntent; onCreate reads the address from SessionCache, so the caller must
     * also have set that address as active.
     */
    public static String KEY_ADDRESS = "Drivin_address";
    private static String KEY_ISCLIENTCONTACT = "client_contact";
    private View layout_retiro_cxp;
    private TextView mTextView_reason;
    private TextView mTextView_otTitle;
    private TextView mTextView_ot;
    private TextView mTextView_totalRegistersTitle;
    private TextView mTextView_totalRegisters;
    private boolean isClientContact = false;

    //indica si existe información en el dibujo
    private boolean hasSomething = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout);
        bindViews();
        // Requires an active address with at least one order, because get(0) below throws on an
        // empty order list.
        mAddress = SessionCache.getCache(this).getActiveAddress();
        isClientContact = getIntent().getBooleanExtra(KEY_ISCLIENTCONTACT,false);
        mOrden = mAddress.getOrders().get(0);

        ArrayList<CustomField> customFields =  SessionCache.getCache(this).getActiveAddress().getCustomFields();
        // Retiro orders get the extra header block; bindViews has already run, so makeVisibleText
        // finds its views.
        if(TipoVisita.checkIsRetiro(mOrden.getTipo_visita() )){
            getRetiroFinalObject(mOrden.getId());
            makeVisibleText();
        }

        LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);

        mRecyclerView = (RecyclerView) findViewById(R.id.custom_fields);
        mRecyclerView.setLayoutManager(recyclerLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, recyclerLayoutManager.getOrientation()));
        mRecyclerView.setAdapter(new CustomFieldsAdapter(this, customFields));

        // The permission prompt is asynchronous and onCreate does not wait for it;
        // createTemporaryFile checks again before writing and returns null if the permission is
        // still denied.
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        }


        // Reuses a progress fragment that the FragmentManager kept across recreation, so a second
        // instance is not created under the same tag.
        mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("fragment_dialog_progress");

        if (mProgressDialogFragment==null) {
            //create the fragment
            mProgressDialogFragment = new ProgressDialogFragment();

            Bundle args = new Bundle();

            mProgressDialogFragment.setArguments(args);
        }

        UtilS3 utils = new UtilS3(this);

        transferUtility = utils.getTransferUtility();

        dv = (DrawingView) findViewById(R.id.drawing);
        dv.setListener(this);

        mInitialImage = (ImageView) findViewById(R.id.initial_signature);
        mLayoutErase  = (RelativeLayout) findViewById(R.id.erase_signature);
        mLayoutAccept = (RelativeLayout) findViewById(R.id.accept_signature);

        // Scans the same folder that createTemporaryFile writes into, so earlier saved signatures
        // for this scenario and address are found here.
        File folder = getLocalImagesDir();

        File [] files = folder.listFiles();

        if(files != null) {
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getName();

                // keep the most recently modified signature
                if (fileName.contains("signature") && fileName.contains(".jpg")) {

                    // Keeps the file with the largest lastModified; for example, files modified at
                    // 100 and 250 leave the second one selected.
                    if (mSignatureFile == null || mSignatureFile.lastModified() < files[i].lastModified()) {
                        mSignatureFile = files[i];
                    }


                }
            }
        }

        if(mSignatureFile != null && mSignatureFile.exists()) {
            Log.d("Signature", "Loaded file: " + mSignatureFile.getName());
            mProgressDialogFragment.show(this, getString(R.string.progress_processing),
                    getString(R.string.progress_processing));


            mBitmapTarget = new BitmapTarget();

            Picasso.with(this).load(mSignatureFile).into(mBitmapTarget);

            // Hides the pad so the loaded image shows; hasSomething stays false, so accepting
            // without drawing again takes the no-signature path.
            dv.setVisibility(View.INVISIBLE);

            mProgressDialogFragment.dismissAllowingStateLoss();

        }

        mLayoutAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                proccessAcceptButton();

            }
        });

        mLayoutErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears the flag so an accept right after erasing does not upload an empty
                // bitmap.
                hasSomething = false;

                // Reinflating the layout replaces every view, so the toolbar, pad, buttons and
                // list are all looked up and wired again below.
                setContentView(R.layout.drawer_layout);
                setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                dv = (DrawingView) findViewById(R.id.drawing);
                dv.setVisibility(View.VISIBLE);
                dv.setListener(DrawingActivity.this);
                mInitialImage.setVisibility(View.INVISIBLE);
                mLayoutErase  = (RelativeLayout) findViewById(R.id.erase_signature);
                // Passes this same listener to the new erase button so later erases repeat the
                // rebuild.
                mLayoutErase.setOnClickListener(this);
                mLayoutAccept = (RelativeLayout) findViewById(R.id.accept_signature);
                mLayoutAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        proccessAcceptButton();

                    }
                });


                ArrayList<CustomField> customFields =  SessionCache.getCache(DrawingActivity.this).getActiveAddress().getCustomFields();
                if(TipoVisita.checkIsRetiro(mOrden.getTipo_visita())){
                    getRetiroFinalObject(mOrden.getId());
                    // bindViews must run again after setContentView; otherwise the header fields
                    // would still point at the discarded views.
                    bindViews();
                    makeVisibleText();
                }

                mRecyclerView = (RecyclerView) findViewById(R.id.custom_fields);
                LinearLayoutManager recyclerLayoutManager = new LinearLayoutManager(DrawingActivity.this,
                        LinearLayoutManager.VERTICAL, false);
                mRecyclerView.setLayoutManager(recyclerLayoutManager);

                mRecyclerView.setAdapter(new CustomFieldsAdapter(DrawingActivity.this,customFields));
                mRecyclerView.getAdapter().notifyDataSetChanged();


            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    private void makeVisibleText() {

        // Reveals the block that the layout otherwise keeps hidden, then fills it from the order
        // and the Realm row.
        layout_retiro_cxp.setVisibility(View.VISIBLE);

        if(retiroFinalObject != null) {
            mTextView_totalRegisters.setText(String.valueOf(retiroFinalObject.getTotal_registers()));
        }

        mTextView_ot.setText(mOrden.getCode());

        // Only a client-contact visit whose first order has status id 4 shows the reason line; in
        // that case the register count is hidden.
        if (isClientContact && mAddress.getOrders().get(0).getOrder_status_id() == 4) {

            mTextView_reason.setVisibility(View.VISIBLE);
            mTextView_totalRegistersTitle.setVisibility(View.GONE);
            mTextView_totalRegisters.setVisibility(View.GONE);

            // Stays empty when no entry in the cached reason list matches the order's reason id.
            String selectedReason = "";
            for (Reason reason : SessionCache.getCache(this).getmPickUpReasonList()) {
                if (reason.getId() == mAddress.getOrders().get(0).getReason_id().intValue()) {
                    selectedReason = reason.getDescription();
                    break;
                }
            }

            mTextView_reason.setPaintFlags(mTextView_reason.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            mTextView_reason.setText(selectedReason);
        }

    }

    private void bindViews() {

        layout_retiro_cxp = findViewById(R.id.layout_retiro_cxp);
        mTextView_reason = (TextView) findViewById(R.id.mTextView_reason);
        mTextView_totalRegistersTitle = (TextView) findViewById(R.id.mTextView_totalRegistersTitle);
        mTextView_totalRegisters = (TextView) findViewById(R.id.mTextView_totalRegisters);
        mTextView_otTitle = (TextView) findViewById(R.id.mTextView_otTitle);
        mTextView_ot = (TextView) findViewById(R.id.mTextView_ot);

    }

    private void getRetiroFinalObject(int orden_id) {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        // findFirst returns null when there is no matching row.
        retiroFinalObject = realm.where(RetiroFinalObject.class).equalTo("order_id", orden_id).findFirst();

    }

    @Override
    public void onResume(){

        // Starts the AWS SDK TransferService before any upload, because TransferUtility hands its
        // transfers to that service.
        Intent intent = new Intent(this, TransferService.class);
        startService(intent);

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(realm!=null) {
            realm.close();
        }
    }

    /**
     * Receives the saved signature loaded by Picasso and shows it in mInitialImage, dismissing the
     * progress dialog if it is still attached.
     */
    class BitmapTarget implements Target {

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            mInitialImage.setImageBitmap(bitmap);

            if (mProgressDialogFragment.isAdded()) {
                mProgressDialogFragment.dismissAllowingStateLoss();
            }

        }

        @Override
        public void onBitmapFailed(Drawable drawable) {

            // Shows the network toast only when no error drawable was passed.
            if(drawable == null){

                Toast.makeText(DrawingActivity.this,getString(R.string.network_error),Toast.LENGTH_SHORT).show();

                if (mProgressDialogFragment.isAdded()) {
                    mProgressDialogFragment.dismissAllowingStateLoss();
                }
            }

        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    }

    private void proccessAcceptButton() {

        ArrayList<CustomField> customFields =  SessionCache.getCache(this).getActiveAddress().getCustomFields();

        // Field 0 is always required; when field 2 (RUT) is filled it must be valid, and field 1
        // (phone) is then optional but checked if present.
        if(!customFields.get(0).getValue().equals("")) {

            if(!customFields.get(2).getValue().equals("")){

                // validRut comes from the adapter: it is set when a RUT is loaded or typed with at
                // least seven digits and cleared when the RUT is shortened.
                if (validRut) {
                    if(!customFields.get(1).getValue().equals("")) {
                        if (isValidTelephoneNumber(customFields.get(1).getValue())){
                            goAhead();
                        } else {
                            Toast.makeText(DrawingActivity.this,getString(R.string.cell_must_min_digits),Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        goAhead();
                    }
                } else {
                    Toast.makeText(DrawingActivity.this,getString(R.string.rut_invalid),Toast.LENGTH_SHORT).show();
                }


            }else{


                // With no RUT, the phone becomes required: field 0 filled, field 2 empty and field
                // 1 "12345678" reaches goAhead, while an empty field 1 shows the missing-fields
                // toast.
                if(!customFields.get(1).getValue().equals("")) {

                    if (isValidTelephoneNumber(customFields.get(1).getValue())){

                        goAhead();

                    }else{

                        Toast.makeText(DrawingActivity.this,getString(R.string.cell_must_min_digits),Toast.LENGTH_SHORT).show();

                    }

                }else {
                    Toast.makeText(DrawingActivity.this,getString(R.string.missing_required_fields),Toast.LENGTH_SHORT).show();
                }

            }

        }else {
            Toast.makeText(DrawingActivity.this,getString(R.string.missing_required_fields),Toast.LENGTH_SHORT).show();
        }

    }

    private boolean isValidTelephoneNumber(String numberString) {
        // Only the length is checked: "1234567" (7 characters) fails and "12345678" passes; the
        // input filter on field 1 caps it at 11 digits.
        return numberString.length() > 7;
    }

    private void goAhead(){

        mProgressDialogFragment.show(this, getString(R.string.progress_processing),
                getString(R.string.progress_processing));

        // hasSomething is set only by drawingStart, so a signature that was only loaded from disk
        // is not uploaded again.
        if (hasSomething) {

            sendSignatureToS3();

        } else {
            updateAddressScenarioWithoutSignature();
        }
    }

    /**
     * Shared between the adapter's bind and text watcher, which write it, and
     * proccessAcceptButton, which reads it.
     */
    private boolean validRut = false;

    @Override
    public void drawingStart() {
        hasSomething = true;
    }

    public void updateAddressScenarioWithoutSignature(){
        SessionCache cache = SessionCache.getCache(this);


        // Copies the cached active address's fields, which the adapter edited in place, into
        // mAddress before storing it back in the cache.
        mAddress.setCustomFields(cache.getActiveAddress().getCustomFields());
        mAddress.setShouldUpdate(true);
        mAddress.setmHasCustomFields(true);

        cache.updateAddressList(mAddress);
        cache.setActiveAddress(mAddress);

        if (mProgressDialogFragment.isAdded()) {
            mProgressDialogFragment.dismissAllowingStateLoss();
        }

        finish();
    }

    public void updateAddressScenario(){
        SessionCache cache = SessionCache.getCache(this);


        mAddress.setCustomFields(cache.getActiveAddress().getCustomFields());
        // Differs from the no-signature path only by this flag; both mark the address for update,
        // store it in the cache and close the screen.
        mAddress.setHasSignature(true);
        mAddress.setmHasCustomFields(true);
        mAddress.setShouldUpdate(true);

        cache.updateAddressList(mAddress);
        cache.setActiveAddress(mAddress);

        if (mProgressDialogFragment.isAdded()) {
            mProgressDialogFragment.dismissAllowingStateLoss();
        }

        finish();
    }

    /**
     * Binds each CustomField to a row and stores edits directly into that field, giving positions
     * 0, 1 and 2 the special handling that proccessAcceptButton expects.
     */
    private class CustomFieldsAdapter extends RecyclerView.Adapter<ViewHolder> {

        private Context mContext;
        private ArrayList<CustomField> mCustomFields;

        public CustomFieldsAdapter(Context context, ArrayList<CustomField> customFields) {
            mContext = context;
            mCustomFields = customFields;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(mContext)
                    .inflate(R.layout.item_custom_field, parent, false);

            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {

            // Holders are recycled, so the previous watcher is detached first; otherwise it would
            // keep writing into the field of another position.
            final CustomField field = mCustomFields.get(position);

            if (holder.watcher != null) {
                holder.editText.removeTextChangedListener(holder.watcher);
            }



            holder.label.setText((null == field.getTitle()) ? "" : field.getTitle());

            // A stored RUT keeps its check digit as the last character: "123456785" shows
            // "12345678" in editText and "5" in editText2 and sets validRut.
            if(position == 2){
                String value = (null == field.getValue()) ? "" : field.getValue();

                if( !value.equals("") && value.length() > 7) {
                    holder.editText.setText(value.substring(0, value.length() - 1));
                    validRut = true;
                    holder.editText2.setText(value.substring(value.length() - 1));

                }else {

                    holder.editText.setText(value);
                }
            }else{
                holder.editText.setText((null == field.getValue()) ? "" : field.getValue());
            }

            // The RUT body allows digits only, at most 8; editText2 is read-only and shows the
            // computed check digit.
            if(position == 2){
                holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(8);
                holder.editText.setFilters(FilterArray);
                holder.editText2.setVisibility(View.VISIBLE);
                holder.editText2.setEnabled(false);
            }

            if(position == 0){
                holder.editText.setSingleLine();
            }


            // The phone field allows digits only, at most 11.
            if(position == 1){

                holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                InputFilter[] FilterArray = new InputFilter[1];
                FilterArray[0] = new InputFilter.LengthFilter(11);
                holder.editText.setFilters(FilterArray);

            }




            // The watcher is added after setText, so filling the row during bind does not trigger
            // it.
            holder.watcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void beforeTextChanged(CharSequence b, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {


                    String dv = "";

                    // Seven or more trimmed digits produce a check digit: typing "12345678" shows
                    // "- 5", stores "123456785" and sets validRut; fewer than seven digits clear
                    // the check digit and set validRut to false.
                    if(position == 2 && editable.toString().trim().length() > 6) {
                        dv = getDV(editable.toString().trim());
                        holder.editText2.setText(String.format("- %s", dv));

                        validRut = true;
                    }else if(position == 2 && editable.toString().trim().length() < 7){
                        holder.editText2.setText("");
                        validRut = false;
                    }

                    if(position == 2){
                        // Only the RUT field gets the check digit appended; dv stays empty when
                        // the body is too short.
                        field.setValue(editable.toString() + dv);
                    }else{
                        field.setValue(editable.toString());
                    }




                }
            };
            holder.editText.addTextChangedListener(holder.watcher);
        }

        // computes the RUT check digit (modulo 11, weights 2..7 from the right)
        private String getDV(String r1) {
            // Trace for "12345678": from the right, 8·2+7·3+6·4+5·5+4·6+3·7+2·2+1·3 = 138, and 138
            // % 11 = 6, so the result is 11-6 = 5.
            int suma=0;
            int nt = 2;
            for(int j=r1.length(); j>0; j--) {
                if(nt > 7) {
                    nt = 2;
                }
                int i=0;
                try{
                    i = Integer.parseInt(r1.substring(j-1, j));
                } catch(Exception e) {
                    e.printStackTrace();
                    // A character that is not a digit is counted as 1 rather than stopping the
                    // sum.
                    i = 1;
                }
                suma = suma + (i * nt);
                nt = nt+1;
            }
            // The result lies between 1 and 11; a result of 11 becomes "0" and a result of 10
            // becomes "K", so the returned digit is always one character.
            int resul = 11 - (suma % 11);
            String dv = String.valueOf(resul);
            if(dv.equals("11")) {
                dv = "0";
            }

            if(dv.equals("10")) {
                dv = "K";
            }
            return dv;
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            if (null == mCustomFields) {
                return 0;
            } else {
                return mCustomFields.size();
            }
        }
    }

    public URL signURL(String key) {

        Date expiration = new java.util.Date();
        long msec = expiration.getTime();
        // Builds a presigned GET URL for a key in the configured bucket that expires 24 hours
        // after it is created.
        msec += 1000 * 60 * 60 * 24; // 24 hours.
        expiration.setTime(msec);

        GeneratePresignedUrlRequest generatePresignedUrlRequest =
                new GeneratePresignedUrlRequest(getString(R.string.s3_bucket), key);
        generatePresignedUrlRequest.setMethod(HttpMethod.GET);
        generatePresignedUrlRequest.setExpiration(expiration);

        URL s = s3.generatePresignedUrl(generatePresignedUrlRequest);

        return s;
    }


    public static Intent getIntent(Context context, Address address,boolean isClientContact) {
        Intent intent = new Intent(context, DrawingActivity.class);
        // Packs the address as a Parcelable together with the client-contact flag that onCreate
        // reads.
        intent.putExtra(KEY_ADDRESS, (Parcelable) address);
        intent.putExtra(KEY_ISCLIENTCONTACT, isClientContact);
        return intent;
    }

    public File saveSignature(Bitmap mBitmap) {
        File mFile;
        FileOutputStream mFileOutStream;

        try {
            // Passing false gives a randomly suffixed name that still contains "signature" and
            // ".jpg", so the start-up scan can find it later.
            mFile = createTemporaryFile("signature", ".jpg", false);

            mFileOutStream = new FileOutputStream(mFile);
            try {
                // The bitmap is written in PNG format even though the file name ends in .jpg.
                mBitmap.compress(Bitmap.CompressFormat.PNG, 90, mFileOutStream);
            } finally {
                mFileOutStream.close();
            }
            mSignatureFile = mFile;

            return mFile;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }

    }

    public void saveImageToAws(File mFile){

        // The S3 key is the images path plus a millisecond timestamp, giving for example
        // "pod/scenarios/12/address_scenarios/34/signature<millis>.jpg".
        String fileName = "signature" + String.valueOf(new Date().getTime()) + ".jpg";
        mFinalPath = getImagesPath();
        mFinalPath += fileName;

        String imageLocalPath = Uri.fromFile(mFile).getPath();
        File mImageFile = new File(imageLocalPath);

        // The upload runs in the background through TransferUtility; the listener below only
        // reports errors.
        observer = transferUtility.upload(
                getString(R.string.s3_bucket),     /* The bucket to upload to */
                mFinalPath,    /* The key for the uploaded object */
                mImageFile       /* The file where the data to upload exists */
        );

        observer.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState newState) {

            }

            @Override
            public void onProgressChanged(int id, long current, long total) {
                long transferPercent = current / total;

            }

            @Override
            public void onError(final int id, final Exception ex) {

                Toast.makeText(DrawingActivity.this,getString(R.string.s3_upload_error),Toast.LENGTH_SHORT).show();

                Answers.getInstance().logCustom(new CustomEvent("Upload Photo Error")
                        .putCustomAttribute("description", ex.getLocalizedMessage())
                        .putCustomAttribute("vehicle_id", SessionCache.getCache(DrawingActivity.this).getActiveVehicle().getVehicleId()));

                if (mProgressDialogFragment.isAdded()) {
                    mProgressDialogFragment.dismissAllowingStateLoss();
                }
            }

        });
        mProgressDialogFragment.dismissAllowingStateLoss();

        // The address is marked signed and the screen finishes without waiting for the upload to
        // complete.
        updateAddressScenario();
    }





    @Override
    protected void onPause() {

        // Detaches the listener so upload callbacks no longer reach this activity once it is
        // paused.
        if(observer != null) {
            observer.cleanTransferListener();
        }

        super.onPause();
    }

    public void sendSignatureToS3() {

        // Takes the current pad contents; called only when drawingStart has fired since the last
        // erase.
        Bitmap bitmap = dv.getBitmapFromDrawer();
        File mFile = saveSignature(bitmap);

        if(mFile != null)
            saveImageToAws(mFile);
        else {
            Toast.makeText(this,getString(R.string.store_file_error),Toast.LENGTH_SHORT).show();
            // Unguarded, as in saveImageToAws: the add queued by goAhead may not have run yet.
            mProgressDialogFragment.dismissAllowingStateLoss();
        }


    }

    public File createTemporaryFile(String part, String ext, boolean override) throws Exception{

        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            // Returns null after asking for permission, so callers must handle a missing file.
            return null;

        }

        File tempDir= getLocalImagesDir();

        if(!tempDir.exists()) {
            tempDir.mkdirs();
        }

        // With override set, the name is exactly part+ext and any existing file with that name is
        // deleted and recreated empty.
        if(override){

            File fileWithinMyDir = new File(tempDir.getAbsolutePath()+ "/" + part + ext);

            if(fileWithinMyDir.exists() ) {
                fileWithinMyDir.delete();
            }

            fileWithinMyDir.createNewFile();

            return fileWithinMyDir;
        }

        // createTempFile inserts random characters between the prefix and the suffix, so each save
        // produces a new file.
        return File.createTempFile(part, ext, tempDir);
    }

    private String getDateDir() {

        return SessionCache.getCache(this).getActiveScenario().getDeploy_date();

    }

    private File getLocalImagesDir() {

        // Result is <public Pictures>/.drivin/<deploy
        // date>/pod/scenarios/<id>/address_scenarios/<id>/, one folder for each scenario, date and
        // address.
        String albumName = "/.drivin/"+getDateDir()+"/"+getImagesPath();
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + albumName);

        return storageDir;

    }

    private String getImagesPath(){
        int scenarioId = SessionCache.getCache(this).getActiveScenario().getId();
        // Depends on mAddress, so it can only be used after onCreate has loaded the address.
        return String.format(photo_file_format_address, scenarioId, mAddress.getAddressScenarioId());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_orders, menu);

        MenuItem mAddEvent = (MenuItem) menu.findItem(R.id.action_add_event);
        // The add-event item is shown only when the cached menu settings enable events.
        mAddEvent.setVisible(SessionCache.getCache(this).getMenuSettings().getEvents());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_event:
                AddEventFragment addEventFragment = AddEventFragment.newInstance(this, mAddress.getAddressScenarioId());
                addEventFragment.show(getFragmentManager(), "add event");
                break;

            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // The home button calls finish, and in every case the result comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        SessionManager.logout(this);
    }


    class ViewHolder extends RecyclerView.ViewHolder{

        /**
         * Holds the row's current watcher so onBindViewHolder can remove it before the row is
         * reused.
         */
        TextWatcher watcher;
        EditText editText2;
        TextView label;
        EditText editText;

        public ViewHolder(View itemView) {
            super(itemView);
            editText2 = (EditText) itemView.findViewById(R.id.editText2);
            label = (TextView) itemView.findViewById(R.id.label);
            editText = (EditText) itemView.findViewById(R.id.editText);
        }
    }
}
