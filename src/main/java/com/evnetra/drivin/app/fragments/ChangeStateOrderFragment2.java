/*
 * Shows a dialog where the user sets the outcome of one pickup order: accepted (2), partial client
 * (3), partial cxp (8), or rejected (4) with an optional reason. The radio buttons, their labels
 * and the reason spinner write the status and reason straight onto the shared `mOrden`. Accept
 * either starts a registration activity for statuses 2, 3 and 8, or saves status 4 directly. A
 * successful registration result also goes through `saveOrder`, which stamps times and the last
 * location, writes the order into `SessionCache` and reports to the listener. Cancel puts back the
 * status and reason captured when the dialog was first built.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.activities.PickupActivity;
import com.evnetra.drivin.app.activities.RegistroRetiroActivity;
import com.evnetra.drivin.app.activities.RegistroRetiroMochila;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class ChangeStateOrderFragment2 extends DialogFragment {

    public static final String KEY_ORDER = "order";
    public static final String KEY_ADDRESS = "address";
    private OnAcceptActions mListener;
    /**
     * Order and address are set by `newInstance`, not from an arguments bundle, so they only
     * survive recreation because the instance is retained.
     */
    private Orden mOrden;
    private Address mAddress;
    /**
     * The order's reason and status as they were before any radio was touched; the cancel button
     * writes them back so the dialog's edits are undone.
     */
    private Integer buffer_reasonId;
    private int buffer_status;
    private Button mAcceptChangeBtn;
    /**
     * Reasons shown when the client was contacted; the next list is for when the client was not
     * contacted. `isClientContact` selects between them.
     */
    private ArrayList<Reason> mPickUpReasonsRejected;
    private ArrayList<Reason> mPickUpReasonsRejected2;
    private View layout_status;
    private View layout_rejected_options;
    private Spinner mSpinner;
    private ArrayList<String> mReasonString;
    public static int REQUESTCODE_RETIROREGISTRO = 202;
    private static final int REQUESTCODE_RETIROSDD = 203;
    /**
     * Set only in `processClick2`; it stays false unless the contact option is chosen, and it is
     * passed to the listener on accept.
     */
    private boolean isClientContact;
    private RadioButton mRadioAccept;
    private RadioButton mRadioPartialCxp;
    private RadioButton mRadioPartialClient;
    private RadioButton mRadioReject;
    /**
     * Guards the buffers so they are captured once, even if `onCreateDialog` runs again on the
     * retained instance after the order was already edited.
     */
    private boolean mBuffersSaved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, with its listener, order and buffers, across configuration changes;
        // without it those fields would be null after recreation because `newInstance` never
        // stores them in arguments.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // A retained dialog fragment would otherwise have its dialog dismissed through the dismiss
        // message when the view is torn down on rotation; clearing it keeps the dialog open.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * The listener is used without null checks in cancel, accept and save, so a non-null listener
     * is required. Not cancelable, so the dialog only closes through its own buttons or a finished
     * save.
     */
    public static ChangeStateOrderFragment2 newInstance(Orden pOrden, Address address,
                                                        ArrayList<Reason> reasonsRejected,
                                                        ArrayList<Reason> reasonsRejected2,
                                                        OnAcceptActions listener) {

        final ChangeStateOrderFragment2 fragment = new ChangeStateOrderFragment2();
        fragment.setCancelable(false);
        fragment.mOrden = pOrden;
        fragment.mPickUpReasonsRejected = reasonsRejected;
        fragment.mPickUpReasonsRejected2 = reasonsRejected2;
        fragment.mAddress = address;
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.fragment_change_order_status_2, null, false);
        alertDialogBuilder.setView(view);

        mSpinner = (Spinner) view.findViewById(R.id.spinner_reasons_single);
        mAcceptChangeBtn = (Button) view.findViewById(R.id.btn_accept_change);
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel_change);

        layout_status = view.findViewById(R.id.layout_status);
        layout_rejected_options = view.findViewById(R.id.layout_rejected_options);

        TextView textViewAccepted = (TextView) view.findViewById(R.id.mTextView_accepted);
        TextView textViewPartialCxp = (TextView) view.findViewById(R.id.mTextView_partial_cxp);
        TextView textViewPartialClient = (TextView) view.findViewById(R.id.mTextView_partial_client);
        TextView textViewRejected = (TextView) view.findViewById(R.id.mTextView_rejected);

        ImageView imageAccepted = (ImageView) view.findViewById(R.id.img_accepted);
        ImageView imageParcialCxp = (ImageView) view.findViewById(R.id.img_partial_cxp);
        ImageView imageParcialClient = (ImageView) view.findViewById(R.id.img_partial);
        ImageView imageRejected = (ImageView) view.findViewById(R.id.img_rejected);

        mRadioAccept = (RadioButton) view.findViewById(R.id.radio_accepted);
        mRadioPartialCxp = (RadioButton) view.findViewById(R.id.radio_partial_cxp);
        mRadioPartialClient = (RadioButton) view.findViewById(R.id.radio_partial_client);
        mRadioReject = (RadioButton) view.findViewById(R.id.radio_rejected);

        // Runs before the radio group listeners are attached further down, so preselecting a radio
        // does not run `processClick` or change the order. It only reflects the current status and
        // saves the buffers.
        defaultStatus();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mOrden.setOrder_status_id(buffer_status);
                mOrden.setReason_id(buffer_reasonId);

                mListener.onCancel();
                dismiss();
            }
        });

        mAcceptChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepted and both partial statuses need the pickup to be registered first, which
                // requires camera and storage permission.
                if (mOrden.getOrder_status_id() == 2 || mOrden.getOrder_status_id() == 3 || mOrden.getOrder_status_id() == 8) {
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        // SDD pickups get the order, address and products in `SessionCache` before
                        // `PickupActivity` starts. Its result comes back as
                        // `REQUESTCODE_RETIROSDD`, which notifies the listener without calling
                        // `saveOrder`.
                        if (TipoVisita.isRetiroSDD(mOrden.getTipo_visita())) {
                            ArrayList<Product> productos = new ArrayList<>();
                            productos = mOrden.getProductos();

                            SessionCache cache = SessionCache.getCache(getActivity());
                            cache.setActiveOrden(mOrden);
                            cache.setActiveAddress(mAddress);
                            cache.setProductoList(productos);

                            Intent intent = PickupActivity.getIntent(getActivity(), mOrden, productos, mAddress);
                            startActivityForResult(intent, REQUESTCODE_RETIROSDD);

                        } else if (TipoVisita.isRetiroMochila(mOrden.getTipo_visita())) {
                            Intent intent = new Intent(getActivity(), RegistroRetiroMochila.class);
                            intent.putExtra("order", (Parcelable) mOrden);
                            intent.putExtra("address", (Parcelable) mAddress);
                            startActivityForResult(intent, REQUESTCODE_RETIROREGISTRO);

                        } else {
                            Intent intent = new Intent(getActivity(), RegistroRetiroActivity.class);
                            intent.putExtra("order", (Parcelable) mOrden);
                            intent.putExtra("address", (Parcelable) mAddress);
                            startActivityForResult(intent, REQUESTCODE_RETIROREGISTRO);
                        }
                    } else {
                        // The permission result goes to the activity with request code 1. Nothing
                        // here continues after a grant, so the user has to tap accept again.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }
                } else if (mOrden.getOrder_status_id() == 4) {
                    // A rejection needs no registration and is saved at once. Any other status,
                    // such as one left from `defaultStatus`'s default case, makes accept do
                    // nothing.
                    saveOrder(mOrden);
                }
            }
        });

        textViewAccepted.setOnClickListener(common);
        textViewPartialCxp.setOnClickListener(common);
        textViewRejected.setOnClickListener(common);
        textViewPartialClient.setOnClickListener(common);
        imageAccepted.setOnClickListener(common);
        imageParcialClient.setOnClickListener(common);
        imageParcialCxp.setOnClickListener(common);
        imageRejected.setOnClickListener(common);

        mOrden.getOrder_status_id();

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the "choose reason" placeholder from `getAdapterForSpinner`, so
                // reasons are offset by one. Spinner position 3 maps to list index 2. The list
                // picked here must match the one the adapter was built from, which is why both use
                // `isClientContact`.
                if (i != 0) {
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                    mAcceptChangeBtn.getBackground().setColorFilter(getResources().
                            getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    mOrden.setReason_id(isClientContact ?
                            mPickUpReasonsRejected.get(i - 1).getId() :
                            mPickUpReasonsRejected2.get(i - 1).getId());
                } else {
                    mAcceptChangeBtn.getBackground().setColorFilter(getResources().
                            getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                    mAcceptChangeBtn.setEnabled(false);
                    mAcceptChangeBtn.setClickable(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                mSpinner.setVisibility(View.VISIBLE);
            }
        });


        // The first group picks the outcome; the second, shown after choosing reject, tells
        // whether the client was contacted.
        RadioGroup radioGroupAccept = (RadioGroup) view.findViewById(R.id.radioGroup);
        radioGroupAccept.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                processClick(i);
            }
        });

        RadioGroup radioGroupCallClient = (RadioGroup) view.findViewById(R.id.radioGroup2);
        radioGroupCallClient.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                processClick2(i);
            }
        });

        return alertDialogBuilder.create();
    }

    /**
     * Checks the radio matching the order's current status. For a status outside 2, 3, 8 and 4 no
     * radio is checked and the spinner is hidden.
     */
    private void defaultStatus() {
        int status_id = mOrden.getOrder_status_id();

        switch (status_id) {
            case 2:
                mRadioAccept.setChecked(true);
                break;
            case 3:
                mRadioPartialClient.setChecked(true);
                break;
            case 8:
                mRadioPartialCxp.setChecked(true);
                break;
            case 4:
                mRadioReject.setChecked(true);
                break;
            default:
                mSpinner.setVisibility(View.INVISIBLE);
                break;
        }
        if (!mBuffersSaved) {
            buffer_reasonId = mOrden.getReason_id();
            buffer_status = mOrden.getOrder_status_id();
            mBuffersSaved = true;
        }
    }

    /**
     * Implemented by the host; `onAccept` receives whether the client was contacted, and
     * `onCancel` is called after the order has been restored.
     */
    public interface OnAcceptActions {
        void onAccept(boolean isClientContact);

        void onCancel();
    }

    /**
     * Lets the labels and icons act as part of their radio button. Checking the radio fires the
     * group listener, so the same `processClick` path runs.
     */
    View.OnClickListener common = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.img_accepted:
                case R.id.mTextView_accepted:
                    mRadioAccept.setChecked(true);
                    break;
                case R.id.img_partial_cxp:
                case R.id.mTextView_partial_cxp:
                    mRadioPartialCxp.setChecked(true);
                    break;
                case R.id.img_partial:
                case R.id.mTextView_partial_client:
                    mRadioPartialClient.setChecked(true);
                    break;
                case R.id.img_rejected:
                case R.id.mTextView_rejected:
                    mRadioReject.setChecked(true);
                    break;
            }
        }
    };

    /**
     * The three non-reject outcomes clear any reason chosen earlier and enable accept. Reject only
     * swaps to the contact options; the order status and the accept button stay as they were until
     * `processClick2` runs.
     */
    public void processClick(int id) {
        switch (id) {
            case R.id.radio_accepted:
                mOrden.setOrder_status_id(2);
                mOrden.setReason_id(null);
                mAcceptChangeBtn.setEnabled(true);
                mAcceptChangeBtn.setClickable(true);
                mSpinner.setVisibility(View.INVISIBLE);
                mAcceptChangeBtn.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                break;

            case R.id.radio_partial_cxp:
                mOrden.setOrder_status_id(8);
                mOrden.setReason_id(null);
                mAcceptChangeBtn.setEnabled(true);
                mAcceptChangeBtn.setClickable(true);
                mSpinner.setVisibility(View.INVISIBLE);
                mAcceptChangeBtn.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                break;
            case R.id.radio_partial_client:
                mOrden.setOrder_status_id(3);
                mOrden.setReason_id(null);
                mAcceptChangeBtn.setEnabled(true);
                mAcceptChangeBtn.setClickable(true);
                mSpinner.setVisibility(View.INVISIBLE);
                mAcceptChangeBtn.getBackground().setColorFilter(getResources().getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                break;
            case R.id.radio_rejected:
                layout_status.setVisibility(View.GONE);
                layout_rejected_options.setVisibility(View.VISIBLE);
                mSpinner.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Both options mark the order rejected (4). With reasons available, a new adapter is shown and
     * accept stays disabled while the placeholder is selected. With an empty list, the reason is
     * cleared and accept is enabled straight away.
     */
    private void processClick2(int id) {
        switch (id) {
            case R.id.radio_contact_client:
                mOrden.setOrder_status_id(4);
                isClientContact = true;
                if (mPickUpReasonsRejected.size() != 0) {
                    mSpinner.setAdapter(getAdapterForSpinner());
                    mSpinner.setVisibility(View.VISIBLE);

                    if (mSpinner.getSelectedItemPosition() == 0) {
                        mAcceptChangeBtn.getBackground().setColorFilter(getResources().
                                getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                        mAcceptChangeBtn.setEnabled(false);
                        mAcceptChangeBtn.setClickable(false);
                    }
                } else {
                    mAcceptChangeBtn.getBackground().setColorFilter(getResources().
                            getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    mOrden.setReason_id(null);
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                }
                break;
            case R.id.radio_no_contact_client:
                mOrden.setOrder_status_id(4);
                isClientContact = false;
                if (mPickUpReasonsRejected2.size() != 0) {
                    mSpinner.setAdapter(getAdapterForSpinner());
                    mSpinner.setVisibility(View.VISIBLE);

                    if (mSpinner.getSelectedItemPosition() == 0) {
                        mAcceptChangeBtn.getBackground().setColorFilter(getResources().
                                getColor(R.color.dialog_background), PorterDuff.Mode.SRC_ATOP);
                        mAcceptChangeBtn.setEnabled(false);
                        mAcceptChangeBtn.setClickable(false);
                    }
                } else {
                    mAcceptChangeBtn.getBackground().setColorFilter(getResources().
                            getColor(R.color.green_for_buttons), PorterDuff.Mode.SRC_ATOP);
                    mOrden.setReason_id(null);
                    mAcceptChangeBtn.setEnabled(true);
                    mAcceptChangeBtn.setClickable(true);
                }
                break;
        }
    }

    /**
     * `isClientContact` must be set before calling, since it picks the source list. With two
     * reasons the adapter holds three entries: the placeholder, then both descriptions in list
     * order.
     */
    public ArrayAdapter<String> getAdapterForSpinner() {
        mReasonString = new ArrayList<>();
        mReasonString.add(getString(R.string.choose_reason));

        int size1 = isClientContact ? mPickUpReasonsRejected.size() :
                mPickUpReasonsRejected2.size();
        for (int i = 0; i < size1; i++) {
            if (isClientContact) {
                mReasonString.add(mPickUpReasonsRejected.get(i).getDescription());
            } else {
                mReasonString.add(mPickUpReasonsRejected2.get(i).getDescription());
            }
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.simple_spinner_selected_item, mReasonString);

        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        return dataAdapter;
    }

    /**
     * A cancelled or failed result changes nothing, and the dialog stays open with the order's
     * current status.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_RETIROREGISTRO && resultCode == Activity.RESULT_OK) {
            Toast.makeText(getActivity(), getString(R.string.complete_pickup),
                    Toast.LENGTH_SHORT).show();
            saveOrder(mOrden);
        } else if (requestCode == REQUESTCODE_RETIROSDD && resultCode == Activity.RESULT_OK) {
            mListener.onAccept(isClientContact);
            dismiss();
        }
    }

    /**
     * The timestamp is milliseconds since the epoch, so the GMT calendar does not change its
     * value. Every product and the order itself get the same value.
     */
    public void saveOrder(Orden pOrden) {
        SessionCache cache = SessionCache.getCache(getActivity());
        Date mLocalTime = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime();
        String localTimestamp = String.valueOf(mLocalTime.getTime());

        // A rejection keeps status 4; any other choice is replaced by the status derived from the
        // products.
        int addressStatus = pOrden.getOrder_status_id() == 4 ? 4 : getAddressStatus(pOrden);
        int i = 0;

        for (Product p : pOrden.getProductos()) {
            pOrden.getProductos().get(i).setEditedTimestamp(localTimestamp);
            i++;
        }

        // Except for a rejection, replaces the status chosen in the dialog with one worked out
        // from the product statuses; see getAddressStatus.
        pOrden.setOrder_status_id(addressStatus);
        pOrden.setEditedTimestamp(localTimestamp);

        RouteCache.SerializableLatLng crd = cache.getLastLocation();
        // Without a last known location, latitude, longitude and location time are all saved as 0.
        double latitude = 0;
        double longitude = 0;
        long locationTimeStamp = 0;
        if (crd != null) {
            latitude = crd.getLatitude();
            longitude = crd.getLongitude();
            locationTimeStamp = crd.getmLocationTimestamp();
        }

        pOrden.setLatitude(latitude);
        pOrden.setLongitude(longitude);
        double mLastSpeed = cache.getmLastSpeed();
        float mLastAccuracy = cache.getmLastAccuracy();

        pOrden.setmSpeed(mLastSpeed);
        pOrden.setmAccuracy(mLastAccuracy);

        pOrden.setmLocationTimestamp(locationTimeStamp);

        // The cache's whole order list is then attached to the active address and flagged for
        // update, so an active address must be set in `SessionCache`.
        cache.updateOrderList(pOrden);
        ArrayList<Orden> ordenes = cache.getOrdenList();
        cache.getActiveAddress().setOrders(ordenes);
        cache.getActiveAddress().setShouldUpdate(true);
        mListener.onAccept(isClientContact);
        dismiss();
    }


    /**
     * An order with no products keeps its status. When all products share one status, that status
     * is returned. If any differ, the result is 3. For example, products [2, 2, 8] give 3, and [8,
     * 8] give 8.
     */
    public int getAddressStatus(Orden orden) {
        if (orden.getProductos().size() == 0) {
            return orden.getOrder_status_id();
        }
        int firstId = (orden.getProductos().get(0)).getStatus_id();
        int currentStatusId = firstId;
        boolean mixed = false;

        for (Product p : orden.getProductos()) {
            if (p.getStatus_id() != firstId) {
                mixed = true;
            } else {
                // `firstId` never changes, because this branch only runs when the value is already
                // equal. Every product is compared against the first product's status.
                firstId = p.getStatus_id();
            }
            currentStatusId = firstId;
        }

        if (mixed) {
            return 3;
        } else {
            return currentStatusId;
        }
    }
}
