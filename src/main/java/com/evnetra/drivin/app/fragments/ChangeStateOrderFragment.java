/*
 * Shows a non-cancelable dialog where a driver sets an order's status (pending 1, accepted 2,
 * partial 3, rejected 4) and, where a list exists, a reason from a spinner, then sends the order
 * through RemoteProductDao. onCreateView reads the order and reason lists from the arguments,
 * wires the radios, spinner and buttons, and checks the radio for the current status; that check
 * runs processClick, which rebuilds the spinner adapter and sets the accept button state.
 * Accepting an order of the COD, POD, combined or pickup visit types first opens a scanner or
 * pickup registration screen, and onActivityResult sends the update once that screen returns OK.
 * The update callback stores the order in SessionCache, signals the listener and closes the
 * dialog.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.activities.NewScannerActivity;
import com.evnetra.drivin.app.activities.RegistroRetiroActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.dao.RemoteProductDao;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class ChangeStateOrderFragment extends DialogFragment implements RemoteProductDao.onUpdateComplete {


    // Request codes
    public static final int REQUESTCODE_OTCOD = 200;
    public static final int REQUESTCODE_OTPOD = 201;
    /**
     * Used for the combined COD and POD visit type; the scanner is started with the COD action,
     * but this code sends the result to the branch that reads the address from SessionCache and
     * requires a POD image.
     */
    public static final int REQUESTCODE_OTCODPOD = 203;
    public static  int REQUESTCODE_RETIROREGISTRO = 202;
    /**
     * These keys name both the fragment arguments and the extras sent to the scanner and pickup
     * registration screens, and onActivityResult reads the returned order and address under the
     * same names.
     */
    public static final String KEY_ORDER = "order";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_REASONS = "reasons";
    public static final String KEY_ORIGINAL_REASONS = "original_reasons";
    public static final String KEY_REASONS_APPROVED = "reasons_approved";
    public static final String KEY_REASONS_PICKUPREJECTED = "reasons_pickup";

    private TextView mAcceptTxt;
    private ImageView mImgAccept;
    private RadioButton mRadioAccept;
    private TextView mPartialTxt;
    private ImageView mImgPartial;
    private RadioButton mRadioPartial;
    private TextView mRejectTxt;
    private ImageView mImgReject;
    private RadioButton mRadioReject;
    private TextView mPendingTxt;
    private ImageView mImgPending;
    private RadioButton mRadioPending;
    private TextView mAcceptChangeBtn;
    private TextView mCancelChangeBtn;
    private Orden mOrden;
    private Address mAddress;
    private Spinner mSpinner;
    private LinearLayout mLayoutAcceptChanges;
    /**
     * Spinner labels, rebuilt by getAdapterForSpinner with the choose-reason text at index 0, so
     * label i+1 belongs to reason i of the list the adapter came from.
     */
    private ArrayList<String> mReasonString;
    /**
     * Reasons offered for the partial and rejected states; for pickup visits onCreateView replaces
     * it with mPickUpReasonsRejected, and getAdapterForSpinner turns null into an empty list.
     */
    private ArrayList<Reason> mReasons;
    /**
     * Reasons offered for the accepted state; when empty, accepting needs no reason and the
     * spinner is hidden.
     */
    private ArrayList<Reason> mReasonsApproved;
    private ArrayList<Reason> mPickUpReasonsRejected;
    private boolean mFlag; //Para evitar que cuando se ponga la seleccion inicial, se cambien los colores de fondo
    /**
     * Status the order had when the dialog opened; cancel writes it back so radio choices the user
     * discards are not left on the order.
     */
    private int buffer_status;
    /**
     * Reason id restored by the cancel button.
     */
    private Integer buffer_reason;
    private boolean mAdapterApproved = false; // Lista con la que se construyo el adaptador actual
    /**
     * Told to refresh after the update callback; it may be null, which the callback checks.
     */
    private OnAcceptActions mListener;
    private boolean mUsingApproved=false; // Indica si se usa la
    // lista de razones aprobadas o rechazadas/pendientes

    public void setListener(OnAcceptActions listener) {
        this.mListener = listener;
    }

    /**
     * Packs the order, address and reason lists into the arguments so they are available again if
     * the fragment is recreated.
     */
    public static ChangeStateOrderFragment newInstance(Orden o, ArrayList<String> reasons, ArrayList<Reason> originalReasons,
                                                       ArrayList<Reason> reasonsApproved, Address add,ArrayList<Reason> pickUp) {
        ChangeStateOrderFragment frag = new ChangeStateOrderFragment();
        // Back presses and outside taps do not close the dialog; in this class it closes from the
        // cancel button or after the update callback.
        frag.setCancelable(false);
        Bundle b = new Bundle();
        b.putParcelable(KEY_ORDER, o);
        b.putStringArrayList(KEY_REASONS, reasons);
        b.putParcelableArrayList(KEY_ORIGINAL_REASONS, originalReasons);
        b.putParcelableArrayList(KEY_REASONS_APPROVED, reasonsApproved);
        b.putParcelableArrayList(KEY_REASONS_PICKUPREJECTED, pickUp);
        b.putParcelable(KEY_ADDRESS, add);
        frag.setArguments(b);
        return frag;
    }

    public ChangeStateOrderFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before the dialog's content is set, so this is the
        // first step.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mOrden = getArguments().getParcelable(KEY_ORDER);
        // Read here, before the initial radio check below runs processClick, which can set the
        // reason to null; cancel then restores the value the dialog opened with.
        buffer_reason = mOrden.getReason_id();
        mAddress = getArguments().getParcelable(KEY_ADDRESS);
        mReasonString = getArguments().getStringArrayList(KEY_REASONS);
        mReasons = getArguments().getParcelableArrayList(KEY_ORIGINAL_REASONS);
        mReasonsApproved = getArguments().getParcelableArrayList(KEY_REASONS_APPROVED);
        mPickUpReasonsRejected = getArguments().getParcelableArrayList(KEY_REASONS_PICKUPREJECTED);
        // Pickup visits use their own list for the non-accepted states, so the spinner, the
        // initial selection lookup and onItemSelected all read pickup reasons through mReasons.
        if(TipoVisita.checkIsRetiro(mOrden.getTipo_visita())) mReasons = mPickUpReasonsRejected;

        View rootView = inflater.inflate(R.layout.fragment_change_order_status, container, false);

        mLayoutAcceptChanges = (LinearLayout) rootView.findViewById(R.id.layout_accept);
        mAcceptChangeBtn = (TextView) rootView.findViewById(R.id.btn_accept_change);
        mCancelChangeBtn = (TextView) rootView.findViewById(R.id.btn_cancel_change);

        mCancelChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undoes any status or reason that processClick and onItemSelected wrote to the
                // order while the dialog was open, then closes without sending anything.
                mOrden.setOrder_status_id(buffer_status);
                mOrden.setReason_id(buffer_reason);
                dismiss();
            }
        });

        mAcceptChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an accepted order may need an extra screen, chosen by visit type; any other
                // status is sent directly.
                if (mOrden.getOrder_status_id() == 2) {
                    if (mOrden.getTipo_visita().equals(TipoVisita.TIPO_ENTREGA_COD)) {

                        // COD deliveries open the scanner in COD mode; the update is sent from
                        // onActivityResult with the order the scanner returns.
                        Intent intent = new Intent(getActivity(), NewScannerActivity.class);
                        intent.putExtra(KEY_ORDER, (Parcelable) mOrden);
                        intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_OTCOD);
                        startActivityForResult(intent, REQUESTCODE_OTCOD);

                    } else if (mOrden.getTipo_visita().equals(TipoVisita.TIPO_ENTREGA_POD)) {

                        // POD deliveries also pass the address, which the scanner returns with its
                        // POD image flag.
                        Intent intent = new Intent(getActivity(), NewScannerActivity.class);
                        intent.putExtra(KEY_ORDER, (Parcelable) mOrden);
                        intent.putExtra(KEY_ADDRESS, (Parcelable) mAddress);
                        intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_OTPOD);
                        startActivityForResult(intent, REQUESTCODE_OTPOD);

                    } else if (mOrden.getTipo_visita().equals(TipoVisita.TIPO_ENTREGA_COD_POD)) {

                        Intent intent = new Intent(getActivity(), NewScannerActivity.class);
                        intent.putExtra(KEY_ORDER, (Parcelable) mOrden);
                        intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_OTCOD);
                        startActivityForResult(intent, REQUESTCODE_OTCODPOD);

                    }else if (TipoVisita.checkIsRetiro(mOrden.getTipo_visita())) {
                        // Pickup registration needs both camera and storage write permission; if
                        // either is missing, both are requested with request code 1 and this click
                        // ends without opening the screen or sending the update, so accept has to
                        // be pressed again.
                        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                                ==  PackageManager.PERMISSION_GRANTED
                                && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                == PackageManager.PERMISSION_GRANTED) {
                            Intent i = new Intent(getActivity(), RegistroRetiroActivity.class);
                            i.putExtra(KEY_ORDER, (Parcelable) mOrden);
                            i.putExtra(KEY_ADDRESS, (Parcelable) mAddress);
                            startActivityForResult(i, REQUESTCODE_RETIROREGISTRO);
                        } else {
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }
                    } else {
                        // Accepted orders of any other visit type are sent without an extra
                        // screen.
                        actOrden(mOrden);
                    }
                } else { //Cambia a pendiente o rechazado
                    actOrden(mOrden);
                }
            }
        });



        mAcceptTxt = (TextView) rootView.findViewById(R.id.txt_accepted);
        mPartialTxt = (TextView) rootView.findViewById(R.id.txt_partial);
        mRejectTxt = (TextView) rootView.findViewById(R.id.txt_rejected);
        mPendingTxt = (TextView) rootView.findViewById(R.id.txt_pending);

        mImgAccept = (ImageView) rootView.findViewById(R.id.img_accepted);
        mImgPartial = (ImageView) rootView.findViewById(R.id.img_partial);
        mImgReject = (ImageView) rootView.findViewById(R.id.img_rejected);
        mImgPending = (ImageView) rootView.findViewById(R.id.img_pending);

        mRadioAccept = (RadioButton) rootView.findViewById(R.id.radio_accepted);
        mRadioPartial = (RadioButton) rootView.findViewById(R.id.radio_partial);
        mRadioReject = (RadioButton) rootView.findViewById(R.id.radio_rejected);
        mRadioPending = (RadioButton) rootView.findViewById(R.id.radio_pending);
        // Reset so the first onItemSelected call on the placeholder, fired by the initial
        // selection, leaves the button state that processClick set.
        mFlag = false;
        if (TipoVisita.checkIsRetiro(mOrden.getTipo_visita())){
            mRejectTxt.setText(R.string.no_movement_txt);
        }



        // The image and text of each option act as extra tap targets for its radio; checking the
        // radio fires the group listener, which calls processClick. Any id not listed falls
        // through to pending.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idView = v.getId();
                switch (idView) {
                    case R.id.img_accepted:
                    case R.id.txt_accepted:
                        mRadioAccept.setChecked(true);
                        break;
                    case R.id.img_partial:
                    case R.id.txt_partial:
                        mRadioPartial.setChecked(true);
                        break;
                    case R.id.img_rejected:
                    case R.id.txt_rejected:
                        mRadioReject.setChecked(true);
                        break;
                    case R.id.img_pending:
                    case R.id.txt_pending:
                    default:
                        mRadioPending.setChecked(true);
                        break;
                }
            }
        };

        mAcceptTxt.setOnClickListener(onClickListener);
        mPartialTxt.setOnClickListener(onClickListener);
        mRejectTxt.setOnClickListener(onClickListener);

        mImgAccept.setOnClickListener(onClickListener);
        mImgPartial.setOnClickListener(onClickListener);
        mImgReject.setOnClickListener(onClickListener);

        mSpinner = (Spinner) rootView.findViewById(R.id.spinner_reasons_single);


        // Set before the first adapter is built so an order that is already accepted shows the
        // approved reasons.
        if (mOrden.getOrder_status_id() == 2) {
            mUsingApproved = true;
        }

        mSpinner.setAdapter(getAdapterForSpinner());
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder; any other position enables accept, tints its
                // layout green and stores the matching reason id on the order.
                if (position != 0) {
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    }

                    if(!mAdapterApproved){
                        // Item at position p maps to index p - 1 in the list the current
                        // adapter was built from, as recorded in mAdapterApproved, so the two
                        // stay aligned.
                        mOrden.setReason_id(mReasons.get(position - 1).getId());
                    }else{
                        // Example: approved reasons with ids 7 and 9 give the items placeholder,
                        // 7, 9; position 2 stores mReasonsApproved.get(1).getId(), which is 9.
                        mOrden.setReason_id(mReasonsApproved.get(position - 1).getId());
                    }


                } else {
                    // After the first event, returning to the placeholder restores the dialog
                    // background tint and disables accept until a reason is picked.
                    if (mFlag) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                        }
                        mAcceptChangeBtn.setEnabled(false);
                        mAcceptChangeBtn.setClickable(false);
                    }
                }
                // Set after every event, so only the first placeholder event is skipped.
                mFlag = true;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSpinner.setVisibility(View.VISIBLE);
            }
        });

        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);

        // Registered before the initial setChecked below, so that call runs processClick and sets
        // the status, the spinner adapter and the button state for the starting status.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                processClick(checkedId);
            }
        });

        // A status id outside 1 to 4 checks no radio, so processClick does not run and the spinner
        // keeps the adapter built above.
        switch (mOrden.getOrder_status_id()) {
            case 1:
                mRadioPending.setChecked(true);
                break;
            case 2:
                mRadioAccept.setChecked(true);
                break;
            case 3:
                mRadioPartial.setChecked(true);
                break;
            case 4:
                mRadioReject.setChecked(true);
                break;
        }


        // Spinner position of the order's current reason, offset by one for the placeholder; it
        // stays 0 when there is no reason or its id is not in the list. Example: reason id 5 found
        // at index 2 of mReasons selects position 3; if the id appears twice, the last match wins.
        int selection = 0;
        // The reason is read after processClick has run, so for pending, or accepted with no
        // approved reasons, it is already null and the selection stays on the placeholder.
        if ((mOrden.getOrder_status_id() != 2) && mOrden.getReason_id() != null) {
            for (int i = 0; i < mReasons.size(); i++) {
                if (mReasons.get(i).getId() == mOrden.getReason_id().intValue()) {
                    selection = i + 1;
                }
            }

        } else if (mOrden.getReason_id() != null) {
            if(mReasonsApproved.size()>0){
                mSpinner.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < mReasonsApproved.size(); i++) {
                if (mReasonsApproved.get(i).getId() == mOrden.getReason_id().intValue()) {
                    selection = i + 1;
                }
            }
        }

        mSpinner.setSelection(selection);


        // Read after the initial radio check; for status 1 to 4 processClick writes back the same
        // id, so this still holds the opening status.
        buffer_status = mOrden.getOrder_status_id();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Applies a radio choice: writes the status id to the order, chooses which reason list the
     * spinner offers through mUsingApproved, and sets whether accept is enabled. A state whose
     * reason list is empty needs no reason, so the reason is cleared and accept is enabled at
     * once.
     */
    public void processClick(int id) {
        switch (id) {

            case R.id.radio_accepted:
                mOrden.setOrder_status_id(2);
                mUsingApproved = true;

                // With no approved reasons, accepting needs no reason, so the spinner is hidden
                // and accept is enabled; otherwise the spinner is rebuilt from the approved list.
                if(mReasonsApproved.size()==0){
                    mOrden.setReason_id(null);
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                    mSpinner.setVisibility(View.INVISIBLE);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    }

                }else{
                    mSpinner.setAdapter(getAdapterForSpinner());
                    mSpinner.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.radio_partial:
                // Partial and rejected both draw from mReasons; when reasons exist, the spinner is
                // rebuilt and accept stays off while the placeholder is selected.
                mUsingApproved = false;
                mOrden.setOrder_status_id(3);
                if (mReasons.size() == 0) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    }
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                    mOrden.setReason_id(null);
                } else {
                    mSpinner.setAdapter(getAdapterForSpinner());
                    mSpinner.setVisibility(View.VISIBLE);
                    // While on the placeholder the layout takes the dialog background tint and
                    // accept is disabled until onItemSelected receives a real reason.
                    if (mSpinner.getSelectedItemPosition() == 0) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                        }
                        mAcceptChangeBtn.setEnabled(false);
                        mAcceptChangeBtn.setClickable(false);
                    }
                }
                break;
            case R.id.radio_pending:
                // Pending never needs a reason: it clears the reason and enables accept without
                // rebuilding the spinner, which keeps the list it last showed.
                mOrden.setOrder_status_id(1);
                mUsingApproved = false;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                } else {
                    mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                }
                mAcceptChangeBtn.setEnabled(true);
                mAcceptChangeBtn.setClickable(true);
                mOrden.setReason_id(null);

                break;
            case R.id.radio_rejected:
                // Same flow as partial, with status 4.
                mOrden.setOrder_status_id(4);
                mUsingApproved = false;
                if (mReasons.size() == 0) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    } else {
                        mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    }
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                    mOrden.setReason_id(null);
                } else {
                    mSpinner.setAdapter(getAdapterForSpinner());
                    mSpinner.setVisibility(View.VISIBLE);
                    if (mSpinner.getSelectedItemPosition() == 0) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                        } else {
                            mLayoutAcceptChanges.getBackground().setColorFilter(getResources().getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                        }
                        mAcceptChangeBtn.setEnabled(false);
                        mAcceptChangeBtn.setClickable(false);
                    }
                }
                break;
        }
    }

    /**
     * Rebuilds the spinner labels from mReasons or mReasonsApproved, chosen by mUsingApproved,
     * with the choose-reason text first. It records that choice in mAdapterApproved so
     * onItemSelected indexes the same list later, even after pending flips mUsingApproved without
     * a rebuild. Example: two rejected reasons give three items, with positions 1 and 2 mapping to
     * indexes 0 and 1.
     */
    public ArrayAdapter<String> getAdapterForSpinner() {

        mReasonString = new ArrayList<>();
        mReasonString.add(getString(R.string.choose_reason));
        int reasonNumber;
        mAdapterApproved = mUsingApproved;

        // A null rejected list becomes empty, so the size checks here and in processClick work on
        // it.
        if(mReasons == null){
            mReasons = new ArrayList<>();
        }

        if (!mUsingApproved) {
            reasonNumber = mReasons.size();
        } else {
            reasonNumber = mReasonsApproved.size();
        }
        for (int i = 0; i < reasonNumber; i++) {
            if(!mUsingApproved){
                mReasonString.add(mReasons.get(i).getDescription());
            }else{
                mReasonString.add(mReasonsApproved.get(i).getDescription());
            }

        }


        // The selected view and the dropdown rows use separate layouts.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_spinner_selected_item, mReasonString);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);

        return adapter;
    }

    @Override
    public void onTaskUpdateProductsOffline() {
        // The activity check covers a fragment that is already detached when the callback arrives.
        // It stores the field mOrden, which onActivityResult may have replaced with the order
        // returned by the scanner.
        if (getActivity() != null)
            SessionCache.getCache(getActivity()).updateOrderList(mOrden);

        if (mListener != null) mListener.sendOfflineRefreshSignal();
        // Dismissing while allowing state loss avoids the exception a plain dismiss raises after
        // the host has saved its state.
        dismissAllowingStateLoss();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch needs RESULT_OK; a cancelled screen sends nothing and leaves the dialog
        // open. Here the scanner's order replaces mOrden, so both the update and the session cache
        // get its changes.
        if ((requestCode == REQUESTCODE_OTCOD) && (resultCode == Activity.RESULT_OK)) {
            Toast.makeText(getActivity(), "Completado OTCOD", Toast.LENGTH_SHORT).show();
            mOrden = data.getParcelableExtra(KEY_ORDER);
            actOrden(mOrden);

        }

        if ((requestCode == REQUESTCODE_OTPOD) && (resultCode == Activity.RESULT_OK)) {
            mAddress = data.getParcelableExtra(KEY_ADDRESS);
            Toast.makeText(getActivity(), "Completado OTPOD", Toast.LENGTH_SHORT).show();
            // The returned address replaces mAddress. The update is sent only when a POD image was
            // taken.
            if (mAddress.getmHasImagePod()) {
                actOrden(mOrden);
            }
        }

        if ((requestCode == REQUESTCODE_OTCODPOD) && (resultCode == Activity.RESULT_OK)) {

            // The combined flow takes its address from the active address in SessionCache, not
            // from the result intent, and takes the order from the result.
            mAddress = SessionCache.getCache(getActivity()).getActiveAddress();
            mOrden = data.getParcelableExtra(KEY_ORDER);
            Toast.makeText(getActivity(), "Completado OT CODPOD", Toast.LENGTH_SHORT).show();
            if (mAddress.getmHasImagePod()) {
                actOrden(mOrden);
            }
        }

        if ((requestCode == REQUESTCODE_RETIROREGISTRO) && (resultCode == Activity.RESULT_OK)) {
            Toast.makeText(getActivity(), "Completado Retiro", Toast.LENGTH_SHORT).show();
            // Pickup registration returns no order here, so the order as edited in this dialog is
            // sent.
            actOrden(mOrden);
        }


    }

    /**
     * Sends the order under the active vehicle's organization id with this fragment as listener,
     * so completion arrives in onTaskUpdateProductsOffline. The parameter hides the field, and
     * every caller here passes mOrden.
     */
    private void actOrden(Orden mOrden) {
        Vehicle vBuffer = SessionCache.getCache(getActivity()).getActiveVehicle();
        RemoteProductDao mRemote = new RemoteProductDao(getActivity());
        mRemote.setListener(this);
        mRemote.updateByOrder(vBuffer.getOrganizationId(), mOrden.getId(), mOrden, vBuffer);
    }


    /**
     * Lets the host refresh its data after an order update has been stored.
     */
    public interface OnAcceptActions {
        void sendOfflineRefreshSignal();

    }

}
