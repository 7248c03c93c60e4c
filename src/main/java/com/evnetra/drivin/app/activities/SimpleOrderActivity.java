/*
 * Shows one stop (an Address with its orders) and lets the driver change the first order's status,
 * add a comment, pictures and a signature, and then close the stop offline. The intent extras fill
 * the labels once in onCreate. onResume and each status change reload the active address from
 * SessionCache, redraw the order row and refresh the check marks. Every status check reads only
 * the first order of the address. Closing runs closeAddress, then the validation for the status,
 * then showCloseDialog and offlineRequestCloseOrder. That last step may record a manual stop,
 * writes the closed address back to the session and finishes.
 */
package com.evnetra.drivin.app.activities;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.fragments.ChangeStateOrderFragment2;
import com.evnetra.drivin.app.fragments.CommentFragment;
import com.evnetra.drivin.app.fragments.OrdersFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Acts as the click listener for all six views wired in bindViews, and as the CommentFragment
 * listener that gets and sets the address comment.
 */
public class SimpleOrderActivity extends AppCompatActivity implements View.OnClickListener, CommentFragment.AddressDataListener {

    /**
     * Extra keys written by getIntent and read back in onCreate.
     */
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_ORDENES = "ordenes";
    public static final String KEY_VEHICLE = "vehicle";
    /**
     * Compared with a lower-cased reason description, so it must stay all lower case to ever
     * match.
     */
    private static final String VISITA_FUERA_DE_HORA = "visita fuera de hora";

    private View layout_comment;
    private View layout_signature;
    private View layout_picture;
    private ImageView img_check_comment;
    private ImageView img_check_signature;
    private ImageView img_check_picture;
    private Button button_close;
    private TextView txtOrdenId, txtStatusId;
    private ImageView imageIconStatus, icon_pickdelivery;
    private ImageButton imageButtonInfo;

    private Address mAddress;

    /**
     * The first list decides client contact in getIsClientContact. The second list maps the
     * order's reason id to a description in getReasonSelected.
     */
    private ArrayList<Reason> mReasonsPickUpRejected;
    private ArrayList<Reason> mReasonsPickUpRejected2;
    /**
     * Read by offlineRequestCloseOrder: 1 marks the address for revisit and 0 clears it. The code
     * here only ever assigns 0.
     */
    private int mSelectionToClose = 0;
    private boolean isClientContact = false;
    /**
     * Starts as the intent's list and is replaced by the active address's orders in
     * restoreOrderDataOffline, so after that it is the same list as mAddress.getOrders().
     */
    private ArrayList<Orden> mOrdenList;
    private Vehicle mVehicle;
    /**
     * Rebuilt on every refreshOrderItem call from string resources and indexed by order status id
     * minus one.
     */
    private String[] mStatusList;


    /**
     * Address and Vehicle are cast to Parcelable so the Parcelable overload of putExtra is chosen.
     */
    public static Intent getIntent(Context context, Address address, ArrayList<Orden> ordenes, Vehicle vehicle) {
        Intent intent = new Intent(context, SimpleOrderActivity.class);
        intent.putExtra(KEY_ADDRESS, (Parcelable)address);
        intent.putParcelableArrayListExtra(KEY_ORDENES, ordenes);
        intent.putExtra(KEY_VEHICLE, (Parcelable)vehicle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_order);

        // This copy of the address is only used by bindViews. onResume replaces it with the
        // session's active address.
        mAddress = getIntent().getParcelableExtra(KEY_ADDRESS);
        mVehicle = getIntent().getParcelableExtra(KEY_VEHICLE);
        mOrdenList = getIntent().getParcelableArrayListExtra(KEY_ORDENES);

        // Both reason lists are read once here and are not reloaded in onResume.
        SessionCache session = SessionCache.getCache(this);
        mReasonsPickUpRejected = session.getmPickUpReasonList();
        mReasonsPickUpRejected2 = session.getmPickUpReasonList2();

        // Must run after setContentView and after mAddress is set, because it looks up views and
        // reads the address.
        bindViews();

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
    }

    /**
     * Looks up the views and fills the fixed labels. Each nullable value falls back to the
     * not_specified string. The order labels read the first order, so the address must carry at
     * least one order.
     */
    private void bindViews(){

        View mLayoutOrderItem  = findViewById(R.id.layout_order_item);
        TextView mTextViewOfficeName    = (TextView)findViewById(R.id.mTextViewOfficeName);
        TextView mTextViewAddress   = (TextView)findViewById(R.id.ordernes_text_title_address);
        TextView mTextView_contactName  = (TextView)findViewById(R.id.mTextView_contactName);
        TextView mTextView_contactPhone = (TextView)findViewById(R.id.mTextView_contactPhone);
        TextView mTextView_TCCname      = (TextView)findViewById(R.id.mTextView_TCCname);
        TextView mTextView_TCC          = (TextView)findViewById(R.id.mTextView_TCC);
        TextView mTextView_product      = (TextView)findViewById(R.id.mTextView_product);
        TextView mTextView_service      = (TextView)findViewById(R.id.mTextView_service);
        TextView mTextView_OT           = (TextView)findViewById(R.id.mTextView_ot);
        TextView mTextView_address2     = (TextView)findViewById(R.id.mTextView_address2);

        layout_comment  = findViewById(R.id.layout_comment);
        layout_signature= findViewById(R.id.layout_signature);
        layout_picture  = findViewById(R.id.layout_picture);

        img_check_comment   = (ImageView)findViewById(R.id.img_check_comment);
        img_check_signature = (ImageView)findViewById(R.id.img_check_signature);
        img_check_picture   = (ImageView)findViewById(R.id.img_check_picture);

        button_close    = (Button)findViewById(R.id.button_close);
        txtOrdenId      = (TextView)findViewById(R.id.list_item_ordenes_textview);
        txtStatusId     = (TextView)findViewById(R.id.orden_status);
        imageIconStatus = (ImageView)findViewById(R.id.icon_orden_status);
        icon_pickdelivery = (ImageView) findViewById(R.id.icon_pickdelivery);
        imageButtonInfo = (ImageButton)findViewById(R.id.imageButtonInfo);

        mTextViewOfficeName.setText(getString(R.string.office_name)+": "+(mAddress.getAddress_name() != null   ? mAddress.getAddress_name()   : getString(R.string.not_specified)));
        mTextViewAddress.setText(getString(R.string.address)+": "+mAddress.getAddress_1());
        mTextView_contactName.setText(getString(R.string.address_contact)+": "+ (mAddress.getContactName() != null ? mAddress.getContactName() : getString(R.string.not_specified)));
        mTextView_contactPhone.setText(getString(R.string.number)+": "+(mAddress.getContactPhone() != null ? mAddress.getContactPhone() : getString(R.string.not_specified)));
        mTextView_TCCname.setText(getString(R.string.business_name) +" "+ (((Orden)mAddress.getOrders().get(0)).getmTCCname() != null ? ((Orden)mAddress.getOrders().get(0)).getmTCCname(): getString(R.string.not_specified)));
        mTextView_TCC.setText("TCC: "+ (mAddress.getmTCCcode() != null      ? mAddress.getmTCCcode(): getString(R.string.not_specified)));
        mTextView_product.setText(getString(R.string.product_cxp) +" "+ (((Orden)mAddress.getOrders().get(0)).getCod_producto() != null? ((Orden)mAddress.getOrders().get(0)).getCod_producto()    : getString(R.string.not_specified)));
        mTextView_service.setText(getString(R.string.service_cxp)+" "+ (((Orden)mAddress.getOrders().get(0)).getmService() != null ? ((Orden)mAddress.getOrders().get(0)).getmService() : getString(R.string.not_specified)));

        // The prefix depends on the visit type: a type that TipoVisita.checkIsRetiro accepts gets
        // the sheet string plus ": ", and any other type gets "OT: ".
        mTextView_OT.setText(getStringByVisitType(mAddress.getOrders().get(0)) + (((Orden)mAddress.getOrders().get(0)).getCode() != null ? ((Orden)mAddress.getOrders().get(0)).getCode() : getString(R.string.not_specified) ));

        mTextView_address2.setText(getString(R.string.complement) +  (mAddress.getAddress_2() != null    ? mAddress.getAddress_2()    : getString(R.string.not_specified)));

        // All six views share this activity as listener, and onClick tells them apart by view id.
        mLayoutOrderItem.setOnClickListener(this);
        layout_comment.setOnClickListener(this);
        layout_signature.setOnClickListener(this);
        layout_picture.setOnClickListener(this);
        button_close.setOnClickListener(this);
        imageButtonInfo.setOnClickListener(this);
    }

    private String getStringByVisitType(Orden orden){
        if(TipoVisita.checkIsRetiro(orden.getTipo_visita())){
            return getString(R.string.sheet)+": ";
        }

        return "OT: ";
    }


    /**
     * Each mark shows whether its requirement is met. The signature mark also shows when custom
     * fields are set, even without a signature.
     */
    public void showCheck(){
        img_check_comment.setVisibility(checkCommentIsEmpty() ? View.INVISIBLE : View.VISIBLE);
        img_check_picture.setVisibility(checkImagenIsSet() ? View.VISIBLE : View.INVISIBLE);
        img_check_signature.setVisibility(checkSignatureIsSet() || mAddress.getmHasCustomFields() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Trimming makes a comment of only spaces count as empty. getComment must not return null
     * here.
     */
    private boolean checkCommentIsEmpty() {      return TextUtils.isEmpty(mAddress.getComment().trim());  }
    /**
     * Statuses 2, 3 and 8 use the general image flag and status 4 uses the rejected-image flag.
     * Any other status, such as 1, gives false, so the picture mark stays hidden.
     */
    private boolean checkImagenIsSet() {
        if(mAddress.getOrders().get(0).getOrder_status_id() == 2
                || mAddress.getOrders().get(0).getOrder_status_id() == 3
                || mAddress.getOrders().get(0).getOrder_status_id() == 8){
            return mAddress.getHasImage();
        }else if(mAddress.getOrders().get(0).getOrder_status_id() == 4){
            return mAddress.getmHasImageRejected();
        }
        return false;
    }

    private boolean checkCustomFieldIsSet(){
        return mAddress.getmHasCustomFields();
    }

    /**
     * A signature counts as present if an uploaded URL exists or the local flag is set.
     */
    private boolean checkSignatureIsSet() {
        if (mAddress.getSignatureUrl()!=null || mAddress.getHasSignature()) {
            return true;
        }

        return false;
    }

    @Override
    public void onResume(){
        super.onResume();
        mAddress = SessionCache.getCache(this).getActiveAddress();
        OrdersFragment.setStartTime(this, mAddress);
        showCheck();
        isClientContact = getIsClientContact();
        restoreOrderDataOffline();
    }

    /**
     * For statuses 2, 3 and 8, closing needs custom fields plus either an image or a signature.
     * For example, status 3 with custom fields and a signature URL but no image goes on to close.
     * Status 4 uses its own rules, and other statuses do nothing on tap.
     */
    private void closeAddress()
    {
        if(mOrdenList.get(0).getOrder_status_id() == 2
                || mAddress.getOrders().get(0).getOrder_status_id() == 3
                || mAddress.getOrders().get(0).getOrder_status_id() == 8){

            if(checkCustomFieldIsSet()){

                if(checkImagenIsSet() || checkSignatureIsSet()){ //la imagen OT es opcional
                    mSelectionToClose = 0;
                    showCloseDialog();
                }else{
                    showError();
                }

            }else{
                showError();
            }
        }

        // A separate if rather than else. The first branch only runs for ids 2, 3 and 8, so when
        // both sides read the same first order, only one branch acts.
        if(mOrdenList.get(0).getOrder_status_id() == 4){
            validateCloseRejectedRetiro();
        }

    }


    /**
     * Status 4 has three rule sets. With client contact it needs an image or a signature, a
     * comment and custom fields. Without contact and with the out-of-hours reason it needs only a
     * picture, and shows a picture-specific warning when that is missing. With any other reason,
     * or none, it needs a picture and a comment.
     */
    private void validateCloseRejectedRetiro(){
        String selectedReason = getReasonSelected();
        isClientContact = getIsClientContact();

        if(isClientContact){

            if((checkImagenIsSet() || checkSignatureIsSet()) && !checkCommentIsEmpty() && checkCustomFieldIsSet()){
                mSelectionToClose = 0;
                showCloseDialog();
            }else{
                showError();
            }

        }else{
            if(selectedReason.equals(VISITA_FUERA_DE_HORA)){

                if(checkImagenIsSet()){
                    mSelectionToClose = 0;
                    showCloseDialog();
                }else{
                    MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.take_picture_visitedplace), null).show(getFragmentManager(), "message_error");
                }

            }else{

                if(checkImagenIsSet() && !checkCommentIsEmpty()){
                    mSelectionToClose = 0;
                    showCloseDialog();
                }else{
                    showError();
                }

            }
        }


    }


    /**
     * Matches the first order's reason id against the second list with equals and returns that
     * reason's description in lower case. It returns "" when there is no reason id or no match,
     * which leads validateCloseRejectedRetiro to its last branch.
     */
    private String getReasonSelected(){
        for (Reason reason : mReasonsPickUpRejected2) {
            if (mOrdenList.get(0).getReason_id() != null && mOrdenList.get(0).getReason_id().equals(reason.getId())) {
                return reason.getDescription().toLowerCase();
            }
        }

        return "";
    }


    /**
     * Opens the status-change dialog for the first order and passes both reason lists, so the
     * dialog and this activity work from the same reasons.
     */
    private void openChangeStateOrderFragment2(){
        Orden orden = mAddress.getOrders().get(0);

        if(orden == null){
            return;
        }

        ChangeStateOrderFragment2.newInstance(orden, mAddress, mReasonsPickUpRejected, mReasonsPickUpRejected2, new ChangeStateOrderFragment2.OnAcceptActions() {
            @Override
            public void onAccept(boolean clientContact) {
                // isClientContact must be set before the performClick below, because the signature
                // case in onClick allows status 4 only when it is true.
                isClientContact = clientContact;
                mAddress.setShouldUpdate(true);
                // Reloads the address and orders from the session, so the status just chosen in
                // the dialog is what the status check below reads.
                restoreOrderDataOffline();

                if(isClientContact && mOrdenList.get(0).getOrder_status_id() == 4){
                    // With client contact and status 4, this opens DrawingActivity straight away
                    // by running the same path as a tap on the signature row.
                    layout_signature.performClick();
                }
            }

            @Override
            public void onCancel() {
                // Reloads from the session and redraws, dropping any local edits to mAddress.
                onResume();
            }
        }).show(getFragmentManager(), "change_order_status_dialog_2");
    }


    /**
     * Both fields are replaced together, keeping mOrdenList and mAddress.getOrders() as one list.
     */
    public void restoreOrderDataOffline(){
        SessionCache cache = SessionCache.getCache(this);
        mAddress = cache.getActiveAddress();
        mOrdenList = mAddress.getOrders();
        refreshOrderItem();
    }

    /**
     * The status text index is the id minus one, except that id 8 maps to index 4. For example, id
     * 3 gives index 2, the partialclient string, and id 8 gives the partialcxp string. The icon
     * switch uses id minus one as well, so case 7 is status 8. Any id not listed keeps the
     * previous icon.
     */
    private void refreshOrderItem() {
        mStatusList = new String[]{
                getResources().getString(R.string.status_pending),
                getString(R.string.status_pickup_accept_cxp),
                getString(R.string.status_pickup_partialclient_cxp),
                getString(R.string.status_pickup_rejected_cxp),
                getString(R.string.status_pickup_partialcxp_cxp)
        };

        txtOrdenId.setText(mOrdenList.get(0).getCode());

        if(mOrdenList.get(0).getOrder_status_id()==8){
            txtStatusId.setText(mStatusList[4]);
        }
        else
        {
            txtStatusId.setText(mStatusList[mOrdenList.get(0).getOrder_status_id()-1]);
        }

        switch (mOrdenList.get(0).getOrder_status_id()-1){
            case 0:
                imageIconStatus.setImageResource(R.drawable.drivin_pending_01);
                break;
            case 1:
                imageIconStatus.setImageResource(R.drawable.drivin_boxgreen_01);
                break;
            case 2:
                imageIconStatus.setImageResource(R.drawable.ic_icon_box_yellow);
                break;
            case 3:
                imageIconStatus.setImageResource(R.drawable.drivin_boxred_01);
                break;
            case 7:
                imageIconStatus.setImageResource(R.drawable.ic_icon_box_yellow);
                break;
        }

        icon_pickdelivery.setImageResource(TipoVisita.getImageByVisitType(mOrdenList.get(0).getTipo_visita()));

    }

    /**
     * No dialog is shown here. If any order on the address still has status 1, a toast refuses the
     * close; otherwise the close goes ahead at once.
     */
    private void showCloseDialog() {

        for(Orden orden : mOrdenList){
            if(orden.getOrder_status_id() == 1){
                Toast.makeText(SimpleOrderActivity.this, R.string.cant_close_order, Toast.LENGTH_SHORT).show();
                return;
            }
        }


        offlineRequestCloseOrder();
    }


    /**
     * checkManualStop runs first, while mAddress still holds its location and start time. The
     * address is then marked closed, timestamped and flagged for update, written into the session
     * both as active address and in the address list, and the screen finishes.
     */
    private void offlineRequestCloseOrder(){
        checkManualStop();

        SessionCache session = SessionCache.getCache(this);

        mAddress.setClosed(true);
        if (mSelectionToClose==1) {
            mAddress.setRevisit(true);
        } else if (mSelectionToClose==0) {
            mAddress.setRevisit(false);
        }

        // Server time is used when set. A value of 0 becomes "0" and falls back to the device
        // clock in GMT milliseconds.
        String defaultTimeStamp = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
        String currentTimestamp = String.valueOf(SettingsCache.getCache(this).getServerTime());
        currentTimestamp = currentTimestamp.equals("0") ? defaultTimeStamp : currentTimestamp;

        mAddress.setEditedTimestamp(currentTimestamp);
        mAddress.setShouldUpdate(true);
        // The address takes the session's current order list before it is stored back.
        mAddress.setOrders(session.getOrdenList());
        session.setActiveAddress(mAddress);
        session.updateAddressList(mAddress);
        finish();

    }

    /*
        Al cerrar una parada se verifica si se encuentra en el area de la parada para añadirla
        a Stops.
     */
    private void checkManualStop() {
        SessionCache session = SessionCache.getCache(this);
        RouteCache.SerializableLatLng currentLocation = session.getLastLocation();
        if (currentLocation != null) {
            double latitutde = currentLocation.getLatitude();
            double longitude = currentLocation.getLongitude();
            Location location = new Location("");
            location.setLatitude(latitutde);
            location.setLongitude(longitude);
            // Location.distanceTo returns meters, and the result is compared as is with the
            // session stop area. For example, 40 m against an area of 50 saves a stop.
            double distance = location.distanceTo(mAddress.getLocation());
            if (distance < session.getStopArea()) {
                saveStop(mAddress, location, distance);
            }
        }
    }

    /**
     * Builds a planned, final, manual stop. It has a one-element scenario list, the id of the
     * first route in the session and the active vehicle's organization, and is inserted into the
     * local database.
     */
    private void saveStop(Address address, Location location, double distance) {
        SessionCache session = SessionCache.getCache(this);

        ArrayList<Integer> scenarios = new ArrayList<Integer>();
        scenarios.add(address.getAddressScenarioId());

        DrivinStop stop = new DrivinStop();
        stop.setStopId(address.getId());
        stop.setLatitude(location.getLatitude());
        stop.setLongitude(location.getLongitude());
        stop.setAddressScenariosIds(scenarios);
        stop.setmType(DrivinStop.PLANNED_STOP);
        stop.setIsFinalStop(true);
        Route mCurrentRoute = session.getRouteList().get(0);
        stop.setRouteId(mCurrentRoute != null ? mCurrentRoute.getId() : null);
        stop.setOrganizationId(session.getActiveVehicle().getOrganizationId());
        Double startTimestamp = Double.valueOf(address.getmStartDateTime());
        // The start time is kept in milliseconds and divided by 1000 to store seconds.
        stop.setStartTimestamp(startTimestamp/ 1000);

        Double endTimestamp = Double.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());

        //Si tengo tiempo desincronizado uso el del server como base para la toma de tiempo
        double serverTime = SettingsCache.getCache(this).getServerTime();
        // A nonzero server time replaces the device clock for the end time, matching how
        // offlineRequestCloseOrder stamps the address.
        endTimestamp = serverTime != 0 ? serverTime : endTimestamp;

        // The duration is in minutes: for a start of 1,000,000 ms and an end of 1,600,000 ms, it
        // is (1600 - 1000) / 60 = 10.
        stop.setDuration((endTimestamp / 1000 - startTimestamp / 1000) / 60);

        stop.setManual(true);
        stop.setDistanceToPod(distance);
        Database.getDatabase(this).insert(stop);
    }

    /**
     * Returns true only when the first order's reason id matches an id in the first reason list. A
     * null reason id gives false at once.
     */
    private boolean getIsClientContact(){
        if(mOrdenList.get(0).getReason_id() == null){
            return false;
        }

        for (Reason reason : mReasonsPickUpRejected) {
            if (mOrdenList.get(0).getReason_id() == reason.getId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The listener does nothing, so the dialog only informs the user and the stop stays open.
     */
    private void showError(){

        MessageDialogFragment.MessageDialogListener onResultListener = new MessageDialogFragment.MessageDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {
            }
        };

        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.close_delivery_complete_requiredfields),  onResultListener).show(getFragmentManager(), "message_error");
    }

    /**
     * Shown when an action needs a status the first order does not have yet. Its tag differs from
     * the one used by showError.
     */
    private void showMessageNeedChangeStatus(){

        MessageDialogFragment.MessageDialogListener onResultListener = new MessageDialogFragment.MessageDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {

            }
        };

        MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.must_change_delivery_status),  onResultListener).show(getFragmentManager(), "message_error_entrega");
    }


    /**
     * Comments and pictures are allowed for statuses 2, 3, 8 and 4. A signature is allowed for 2,
     * 3 and 8, and for 4 only with client contact. Any other status, such as 1, gets the "change
     * status first" message.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_close:
                closeAddress();
                break;
            case R.id.imageButtonInfo:
                showInfoDialog();
                break;
            case R.id.layout_comment:
                if(mAddress.getOrders().get(0).getOrder_status_id() == 2
                        || mAddress.getOrders().get(0).getOrder_status_id() == 3
                        || mAddress.getOrders().get(0).getOrder_status_id() == 8
                        || mAddress.getOrders().get(0).getOrder_status_id() == 4){

                    CommentFragment dialog = CommentFragment.newInstance();
                    dialog.setListener(this);
                    dialog.show(getFragmentManager(), "dialog");
                }else{
                    showMessageNeedChangeStatus();
                }

                break;
            case R.id.layout_order_item:
                openChangeStateOrderFragment2();
                break;
            case R.id.layout_picture:

                if(mAddress.getOrders().get(0).getOrder_status_id() == 2
                        || mAddress.getOrders().get(0).getOrder_status_id() == 3
                        || mAddress.getOrders().get(0).getOrder_status_id() == 8
                        || mAddress.getOrders().get(0).getOrder_status_id() == 4){

                    Intent intentPicture = new Intent(SimpleOrderActivity.this, PicturesActivity.class);
                    intentPicture.putExtra("hola", (Parcelable)mAddress);
                    startActivity(intentPicture);
                }else{
                    showMessageNeedChangeStatus();
                }
                break;
            case R.id.layout_signature:
                if(mAddress.getOrders().get(0).getOrder_status_id() == 2
                        || mAddress.getOrders().get(0).getOrder_status_id() == 3
                        || mAddress.getOrders().get(0).getOrder_status_id() == 8
                        || (isClientContact && mAddress.getOrders().get(0).getOrder_status_id() == 4)){

                    Intent intent = DrawingActivity.getIntent(this, mAddress, isClientContact);
                    startActivity(intent);
                }else{

                    showMessageNeedChangeStatus();

                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills a KPI dialog from the address. The Kg value is cut at its first dot, so "12.5" shows
     * as "12", which means the text must contain a dot.
     */
    private void showInfoDialog() {
        android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_info_kpis, null);

        HashMap kpi = mAddress.getKPI();
        ((TextView) dialogView.findViewById(R.id.lblETA)).setText(mAddress.getDelivery_time_human());
        ((TextView) dialogView.findViewById(R.id.lblVolume)).setText(kpi.get("Kg").toString().substring(0, kpi.get("Kg").toString().indexOf(".")));
        ((TextView) dialogView.findViewById(R.id.lblOrders)).setText(kpi.get("orders_count").toString());
        ((TextView) dialogView.findViewById(R.id.lblTW)).setText(kpi.get("time_windows").toString());
        ((TextView) dialogView.findViewById(R.id.lblST)).setText(kpi.get("service_time").toString());
        dialogBuilder.setView(dialogView);

        dialogBuilder.create().show();
    }

    /**
     * Sets the comment on the local address and refreshes the marks, then calls onResume, which
     * reloads the address from the session and redraws.
     */
    @Override
    public void setAddressComment(String comment) {
        mAddress.SetComment(comment);
        showCheck();
        onResume();
    }

    /**
     * Lets CommentFragment read the comment currently held by mAddress.
     */
    @Override
    public String getAddressComment() {
        return mAddress.getComment();
    }
}
