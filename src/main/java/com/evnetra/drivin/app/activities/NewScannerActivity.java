/*
 * Runs a barcode scanning screen that takes codes from the camera, from a barcode broadcast
 * handled by DataEditing, or from typed input, and acts on them according to the scan mode in the
 * launching intent. Every input path ends in handleActionResult, which may shorten a long guide
 * code with resizeCode, strips leading zeros and then switches on mAction. Some modes compare the
 * code with the current order and open a follow-up screen, while the delivery mode collects
 * matching codes into mCodList. Results of follow-up screens are forwarded to the caller by
 * onActivityResult. The receiver is registered in onResume and unregistered in onPause, where the
 * camera is also stopped.
 */
package com.evnetra.drivin.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.evnetra.drivin.app.CxpBarCode.DataEditing;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.DisplayUtils;
import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class NewScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler,
        MessageDialogFragment.MessageDialogListener, DataEditing.OnfinishScannerListener {

    private static String TAG = "NewScannerActivity";

    private Button mButton_show, mButtonExit;
    private TextView mTextView_count, mTextView_title;
    /**
     * Codes collected so far. When the intent has extras this is replaced by the "codelist" extra,
     * so it may be null if that extra is absent; actCountOT and the show and exit buttons check
     * for null before use.
     */
    private ArrayList<String> mCodList;
    private Boolean massive;
    private Orden ordenActual;
    private Address mAddress;
    private ArrayList<Address> mAddressList;
    private Context context;
    private Switch mSwitch;
    // Set once onPause has stopped the camera; the switch's own listener starts it the first time.
    private boolean mCameraStopped;
    private EditText mEditText;
    private ImageButton mButton;
    private ZXingScannerView mScannerView;
    private ArrayList<String> acceptedTypes;
    private DataEditing dataEditing;
    /**
     * Scan modes read from the KEY_ACTION extra; handleActionResult picks its branch from these
     * values, and any other value makes it do nothing.
     */
    public static final int ACTION_SCAN_OTCOD = 101;
    public static final int ACTION_SCAN_OTPOD = 104;
    public static final int ACTION_SCAN_ENT_EMA_ETR = 102;
    public static final int ACTION_SCAN_COD_POD = 103;
    public static final int ACTION_SCAN_OTCOD2 = 106;
    public static final int ACTION_SCAN_SIMPLE = 105;
    /**
     * Static, so the mode outlives each instance; when the intent has no extras, the value from an
     * earlier launch stays in effect.
     */
    public static int mAction;
    public static String KEY_ACTION = "action_scan";
    public static final String KEY_CERRARBOOBLEAN = "cerrarboolean";
    public static final String KEY_GUIDE = "guide";

    /**
     * Request codes for the cash-on-delivery screen; onActivityResult answers the caller with
     * result 200 for the first and 203 for the second.
     */
    public static final int REQUESTCODE_OTCOD = 300;
    private boolean isGuideCode;
    public static final int REQUESTCODE_OTCOD2 = 301;

    private int heightTotal;
    private int widthTotal;
    private ViewGroup contentFrame;

    // ---------------------------------------------------------------
    // CustomViewFinder: marco del visor
    // ---------------------------------------------------------------
    public static class CustomViewFinder extends ViewFinderView {

        private int widthTotal;

        public CustomViewFinder(Context context, int widthTotal) {
            super(context);
            this.widthTotal = widthTotal;
        }

        @Override
        public void drawViewFinderBorder(Canvas canvas) {
            super.drawViewFinderBorder(canvas);
        }

        /**
         * Resizes the library's framing rectangle: 20 pixels shorter at top and bottom, and wider
         * by 80 pixels per side in landscape or 20 in portrait. For example, a landscape rectangle
         * spanning 100 to 500 horizontally becomes 20 to 580.
         */
        @Override
        public Rect getFramingRect() {
            Rect rect = super.getFramingRect();
            if(DisplayUtils.getScreenOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE){
                int top, left, bottom, right;
                top = rect.top + 20;
                left = rect.left - 80;
                right = rect.right + 80;
                bottom = rect.bottom - 20;
                Rect r = new Rect(left, top, right, bottom);
                return r;
            }else{
                int top, left, bottom, right;
                top = rect.top + 20;
                left = rect.left - 20;
                right = rect.right + 20;
                bottom = rect.bottom - 20;
                Rect r = new Rect(left, top, right, bottom);
                return r;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner);
        mCodList = new ArrayList<>();
        context = this;

        // Without extras the mode, order, address and guide flag keep their defaults, and mCodList
        // stays the empty list created above.
        if(getIntent().getExtras()  != null){
            mAction = getIntent().getIntExtra(KEY_ACTION, 0);
            ordenActual = (Orden) getIntent().getParcelableExtra("order");
            mAddress = (Address) getIntent().getParcelableExtra("address");
            mCodList = (ArrayList<String>) getIntent().getSerializableExtra("codelist");
            isGuideCode = getIntent().getBooleanExtra(KEY_GUIDE, false);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        heightTotal= metrics.heightPixels;
        widthTotal = metrics.widthPixels;

        // Address list from the session cache, searched by verify and llenarManual.
        mAddressList = SessionCache.getCache(context).getAddressList();

        findViews();
    }

    /**
     * Appends the code of every order in each address that is open, or closed but marked for
     * revisit; codes already in the list are added again.
     */
    private void llenarManual() {
        for (Address direccion :mAddressList){
            if(direccion.getClosed() && !direccion.getRevisit()){
                continue;
            }
            List<Orden> ordenes = direccion.getOrders();
            for(Orden ordene: ordenes){
                String ot = ordene.getCode();
                mCodList.add(ot);
            }
        }
    }

    /**
     * Removing all views first keeps the frame from holding the scanner view twice, since
     * findViews already adds it once at startup.
     */
    private void turnOnCamScanner() {
        contentFrame.removeAllViews();
        contentFrame.addView(mScannerView);
        mScannerView.startCamera();
    }

    private void turnOffCamScanner() {
        mScannerView.stopCamera();
        contentFrame.removeAllViews();
    }

    private void findViews() {

        // Anonymous subclass so the library draws CustomViewFinder, with its laser line, instead
        // of its default frame.
        mScannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                CustomViewFinder customViewFinder = new CustomViewFinder(context, widthTotal);
                customViewFinder.setLaserEnabled(true);
                return customViewFinder;
            }
        };

        mScannerView.setAutoFocus(true);
        mScannerView.setAspectTolerance(0.5f);

        // El visor del escáner se coloca dentro del contenedor "content_fragment"
        contentFrame = (ViewGroup) findViewById(R.id.content_fragment);

        // Added here so the preview area exists from the start; the camera itself is started only
        // by the switch listener, or by onResume after a pause.
        contentFrame.addView(mScannerView);


        mSwitch = (Switch) findViewById(R.id.mSwitch);
        mEditText = (EditText) findViewById(R.id.mEditText);
        mButton = (ImageButton) findViewById(R.id.mButton);
        mButtonExit = (Button) findViewById(R.id.mButtonExit);
        mButton_show = (Button) findViewById(R.id.mButton_show);
        mTextView_title = (TextView) findViewById(R.id.mTextView_title);
        mTextView_count = (TextView) findViewById(R.id.mTextView_count);

        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
                    if(isChecked) {
                        mSwitch.setText("On");
                        turnOnCamScanner();
                    } else {
                        mSwitch.setText("Off");
                        turnOffCamScanner();
                    }
            }
        });

        mButton_show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lists the collected codes in a dialog. The adapter wraps mCodList itself, so a
                // long press removes that code from the list and then refreshes both the count and
                // the visible rows.
                if(mCodList !=null && mCodList.size()>0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(getString(R.string.hold_delete));
                    final ListView listV = new ListView(context);
                    final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, android.R.id.text1,mCodList){
                        @NonNull
                        @Override
                        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                            TextView textView = (TextView) super.getView(position, convertView, parent);
                            textView.setTextColor(getResources().getColor(R.color.black_chilexpress));
                            return textView;
                        }
                    };

                    listV.setAdapter(arrayAdapter);
                    builder.setView(listV);
                    Dialog dialog = builder.create();
                    dialog.show();

                    listV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long l) {
                            // Removing by index is correct because the adapter shows this same
                            // list in the same order.
                            mCodList.remove(index);
                            actCountOT();
                            arrayAdapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                }else{
                    notifyDialog(getString(R.string.dialog_title_warning),getString(R.string.no_orders_scanned),"no_orders");
                }
            }
        });

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                executeAction();
            }
        });

        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setError(null);
            }
        });
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER){
                    executeAction();
                    return true;
                }
                return false;
            }
        });

        mButtonExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving with codes requires the current order's code to be among them. In that
                // case a confirmation tagged "exit" is shown, and its positive button calls
                // exitActivity to return the list. With no codes, or a null list, the activity
                // just closes without setting a result.
                if(mCodList != null){
                    if(mCodList.size() > 0){
                        if(mCodList.contains(ordenActual.getCode())){
                            MessageDialogFragment.newInstance(getString(R.string.finish),
                                    getString(R.string.total_scanned_codes)
                                            + ": "
                                            + mCodList.size(),
                                    NewScannerActivity.this).show(getFragmentManager(), "exit");
                        }else{
                            notifyDialog(getString(R.string.dialog_title_warning),getString(R.string.did_not_scan_current_code),"notify");
                        }
                    }else{
                        finish();
                    }
                }else{
                    finish();
                }
            }
        });
        setTitleActivity();
        actCountOT();
    }

    private void notifyDialog(String title,String message,String tag){
        MessageDialogFragment.newInstance(title,
               message,
                this).show(getFragmentManager(), tag);
    }

    /**
     * The DataEditing receiver is created once and then reused. It is given the negation of the
     * guide flag and listens for the barcode data action. Registration here is paired with
     * unregisterScanner in onPause.
     */
    private void registerScanner() {
        if (dataEditing == null)
            dataEditing = new DataEditing(NewScannerActivity.this,!isGuideCode);

        registerReceiver(dataEditing, new IntentFilter("action.chilexpress.BARCODE_DATA"));
    }

    private void unregisterScanner() {
        if (dataEditing != null)
            unregisterReceiver(dataEditing);
    }

    private void executeAction(){
        // Typed codes are passed with isGuide false, so resizeCode never shortens them; they are
        // only trimmed of leading zeros.
        if(mEditText.getText() != null && !mEditText.getText().toString().trim().equals("")){
            playRingtone();
            handleActionResult(mEditText.getText().toString().trim(),false,null);
        }else{
            mEditText.setError(getString(R.string.cant_be_empty));
        }
    }

    private void setTitleActivity(){
        // Only two modes set a title; the others keep the layout's text.
        switch (mAction){
            case ACTION_SCAN_OTCOD:
                mTextView_title.setText(getString(R.string.scan_ot_cod));
                break;
            case ACTION_SCAN_OTPOD:
                mTextView_title.setText(getString(R.string.scan_ot_pod));
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        // Restarts the camera only when a pause stopped it and the switch is still on.
        if (mCameraStopped && mSwitch.isChecked()) {
            mScannerView.startCamera();
        }
        registerScanner();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses any dialog shown under the four tags before the camera and receiver are
        // released.
        closeMessageDialog();
        mScannerView.stopCamera();
        mCameraStopped = true;
        unregisterScanner();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void handleResult(Result result) {
        Log.e(TAG, "handleResult: "+result);
        playRingtone();
        // Camera results use the negation of the guide flag as isGuide, so a launch without
        // KEY_GUIDE set to true shortens the scanned text with resizeCode.
        handleActionResult(result.getText(),!isGuideCode,null);
    }

    private void handleActionResult(String codigo, boolean isGuide, String result_servicio) {
        String servicio = result_servicio;
        String code;
        // A 23-character code with no service given takes its service from characters 3 and 4; for
        // example, "ABC12…" gives "12".
        if(codigo.length() == 23 && servicio == null){
            servicio = codigo.substring(3,5);
        }
        // Guide shortening happens before zero trimming, so a 23-character guide becomes 12
        // characters and then loses any leading zeros; for example, "000123456789" becomes
        // "123456789".
        code = isGuide ? resizeCode(codigo) : codigo;
        code = DataEditing.trimLeadingZeros(code);

        switch (mAction) {
            case ACTION_SCAN_OTCOD:
                handleActionScanOTCOD(code);
                break;
            case ACTION_SCAN_ENT_EMA_ETR:
                verify(code);
                break;
            case ACTION_SCAN_COD_POD:
                // The matched code is appended, and the whole list is returned to the caller at
                // once.
                if(ordenActual.getCode().equals(code)){
                    mCodList.add(code);
                    exitActivity();
                }else{
                    showMessageDialog(code);
                }
                break;
            case ACTION_SCAN_OTPOD:
                handleActionScanOTPOD(code);
                break;
            case ACTION_SCAN_SIMPLE:
                handleActionScanSimple(code, servicio);
                break;
            case ACTION_SCAN_OTCOD2:
                handleActionScanOTCOD2(code);
                break;
        }
    }

    /**
     * Returns the input from its first non-zero character, so "00450" gives "450", and an empty or
     * all-zero input gives "". handleActionResult calls the DataEditing version instead.
     */
    public String trimLeadingZeros(String input) {
        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) != '0') {
                return input.substring(i);
            }
        }
        return "";
    }

    /**
     * Returns the code and the derived service, which may be null, to the caller under fixed keys,
     * then closes immediately.
     */
    private void handleActionScanSimple(String code, String servicio) {
        Intent resIntent = new Intent();
        resIntent.putExtra("otot", code);
        resIntent.putExtra("key_servicecode", servicio);
        resIntent.putExtra("result", 200);
        setResult(RESULT_OK, resIntent);
        finish();

    }

    private void handleActionScanOTPOD(String code) {
        // A match opens the photo screen with KEY_CERRARBOOBLEAN set, under request code 201;
        // onActivityResult forwards the returned address back to the caller.
        if(code.equals(ordenActual.getOt_pod())){
            Intent cameraIntent = new Intent(TakePhotoActivity.getIntent(context, mAddress,  true));
            cameraIntent.putExtra(KEY_CERRARBOOBLEAN,true);
            startActivityForResult(cameraIntent, 201);
        }else{
            showMessageDialog(code);
        }
    }

    private void handleActionScanOTCOD(String code) {
        // Only the order's cash-on-delivery code is accepted; any other code shows the not-found
        // warning.
        if(code.equals(ordenActual.getOt_cod())){
            Intent registerDataCODActivityIntent = new Intent(this, RegisterDataCODActivity.class);
            registerDataCODActivityIntent.putExtra("order", (Parcelable) ordenActual);
            startActivityForResult(registerDataCODActivityIntent, REQUESTCODE_OTCOD);
        }else{
            showMessageDialog(code);
        }
    }

    /**
     * Same check as handleActionScanOTCOD, but with REQUESTCODE_OTCOD2, which makes
     * onActivityResult report result 203 instead of 200.
     */
    private void handleActionScanOTCOD2(String code) {
        if (code.equals(ordenActual.getOt_cod())) {
            Intent registerDataCODActivityIntent = new Intent(this, RegisterDataCODActivity.class);
            registerDataCODActivityIntent.putExtra("order", (Parcelable) ordenActual);
            startActivityForResult(registerDataCODActivityIntent, REQUESTCODE_OTCOD2);
        } else {
            showMessageDialog(code);
        }
    }

    private void playRingtone(){
        // Any failure to play the notification sound is printed and ignored, so the scan is still
        // handled.
        try{
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Searches open or revisit addresses for an order of one of the five delivery visit types
     * whose code equals the scanned one. The first match is saved and the search stops; otherwise
     * the not-found warning is shown.
     */
    private void verify(String codigo){
        Log.i(TAG, "verify: "+codigo);
        for (Address direccion :mAddressList){
            if(direccion.getClosed() && !direccion.getRevisit()){
                continue;
            }
            List<Orden> ordenes = direccion.getOrders();
            for(Orden ordene: ordenes){
                String ot = ordene.getCode();
                String tipo_visita = ordene.getTipo_visita();
                if(tipo_visita.equals(TipoVisita.TIPO_ENTREGA_MAD) ||
                        tipo_visita.equals(TipoVisita.TIPO_ENTREGA_DEVOLUCION) ||
                        tipo_visita.equals(TipoVisita.TIPO_ENTREGA_ESTANDAR) ||
                        tipo_visita.equals(TipoVisita.TIPO_ENTREGA_TRANSFERENCIA) ||
                        tipo_visita.equals(TipoVisita.TIPO_ENTREGA_PICKUP))
                    if(ot.equals(codigo)){
                        saveCod(codigo);
                        return;
                    }
            }
        }
        showMessageDialog(codigo);
    }

    /**
     * Clears the typed input in both cases. A code already in the list raises a warning tagged
     * "notify", whose positive button resumes the camera preview.
     */
    private void saveCod(String code){
        mEditText.setText("");
        if(mCodList.size() > 0){
            if(mCodList.contains(code)){
                notifyDialog(getString(R.string.dialog_title_warning),getString(R.string.code_already_scanned),"notify");
            }else{
                saveCodToLst(code);
            }
        }else{
            saveCodToLst(code);
        }
    }

    /**
     * Detaching the result handler makes the camera ignore reads for 1500 milliseconds, so the
     * same barcode is not counted twice. The timer's tick does nothing; onFinish reattaches the
     * handler and resumes the preview.
     */
    private void saveCodToLst(String code){
        mCodList.add(code);
        Toast.makeText(context, getString(R.string.found), Toast.LENGTH_SHORT).show();
        mScannerView.setResultHandler(null);
        actCountOT();
        final CountDownTimer timerentreescaneos = new CountDownTimer(1500, 1000) {
            @Override
            public void onFinish() {
                mScannerView.setResultHandler(NewScannerActivity.this);
                mScannerView.resumeCameraPreview(NewScannerActivity.this);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    /**
     * Shows the list size, for example "Total: 3"; nothing changes when the list is null.
     */
    private void actCountOT() {
        if(mCodList != null){
            mTextView_count.setText(String.format("Total: %d",mCodList.size()));
        }
    }

    /**
     * The tag "scan_results" makes the dialog's positive button resume the camera preview, and
     * lets closeMessageDialog find and dismiss it.
     */
    public void showMessageDialog(String code){
        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                code + " " + getString(R.string.did_not_find),
                this).show(getFragmentManager(), "scan_results");
    }

    public void closeMessageDialog(){
        closeDialog("scan_results");
        closeDialog("exit");
        closeDialog("notify");
        closeDialog("no_orders");
    }

    /**
     * Dismisses the dialog fragment with the given tag if one is attached; tags with no fragment
     * are ignored.
     */
    public void closeDialog(String tag){
        DialogFragment fragment = (DialogFragment)getFragmentManager().findFragmentByTag(tag);
        if(fragment != null)
            fragment.dismiss();
    }

    /**
     * Returns the whole code list under "order_code" with RESULT_OK, then closes.
     */
    public void exitActivity(){
        Intent resIntent = new Intent();
        resIntent.putExtra("order_code",mCodList);
        setResult(Activity.RESULT_OK,resIntent);
        finish();
    }

    @Override
    public void onDialogPositiveClick(android.app.DialogFragment dialog) {
        // The "no_orders" dialog has no action here; the other tags either resume the preview or
        // leave with the list.
        if(dialog.getTag().equals("scan_results")){
            mScannerView.resumeCameraPreview(this);
        }
        if(dialog.getTag().equals("exit")){
            exitActivity();
        }
        if(dialog.getTag().equals("notify")){
            mScannerView.resumeCameraPreview(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch replaces the stored order or address with the one returned and passes it on
        // with its own result number. Canceled results leave this screen open.
        if (REQUESTCODE_OTCOD == requestCode && resultCode == RESULT_OK) {
            ordenActual = data.getParcelableExtra("order");

            Intent resIntent = new Intent();
            resIntent.putExtra("result", 200);
            resIntent.putExtra("order", (Parcelable) ordenActual);
            setResult(resultCode, resIntent);
            finish();
        }

        if (requestCode == 201 && resultCode == RESULT_OK) {
            mAddress = data.getParcelableExtra("address");

            Intent resIntent = new Intent();
            resIntent.putExtra("result", 201);
            resIntent.putExtra("address", (Parcelable) mAddress);
            setResult(RESULT_OK, resIntent);
            finish();
        }

        if (REQUESTCODE_OTCOD2 == requestCode && resultCode == RESULT_OK) {
            ordenActual = data.getParcelableExtra("order");
            Intent resIntent = new Intent();
            resIntent.putExtra("result", 203);
            resIntent.putExtra("order", (Parcelable) ordenActual);
            setResult(resultCode, resIntent);
            finish();
        }
    }

    // Extrae el código de 12 dígitos de un código de guía largo
    private String resizeCode(String codigo) {
        // For lengths 20 to 23, keeps the 12 characters just before the last one; a 20-character
        // code, for example, keeps characters 7 through 18. Lengths 10 and 12 pass unchanged, and
        // any other length gives "".
        String code = "";
        if(codigo.length() == 23){
            code = codigo.substring(10, 22);
            Log.i(TAG, "resizeCode: "+code);
        }

        if(codigo.length() == 22){
            code = codigo.substring(9, 21);
            Log.i(TAG, "resizeCode: "+code);
        }

        if(codigo.length() == 21){
            code = codigo.substring(8, 20);
            Log.i(TAG, "resizeCode: "+code);
        }

        if(codigo.length() == 20){
            code = codigo.substring(7, 19);
            Log.i(TAG, "resizeCode: "+code);
        }

        if(codigo.length() == 10){
            code = codigo;
        }

        if(codigo.length() == 12){
            code = codigo;
        }

        return code;
    }

    @Override
    public void finishScanner(String codOk, String codeService) {
        handleActionResult(codOk, false, codeService);
    }
}
