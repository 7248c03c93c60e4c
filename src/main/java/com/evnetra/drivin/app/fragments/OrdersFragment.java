/*
 * Shows the orders of one delivery address and lets the driver change their status, attach a
 * comment, picture and signature, and close the address. The address, vehicle and orders come from
 * the fragment arguments and the session cache, and onStart, onResume and restoreOrderDataOffline
 * reload the active address from that cache and refill the list adapter from it. Tapping an order
 * opens the products screen, a scanner or one of two status dialogs, and their callbacks come back
 * here to refresh the list. The Accept and Reject buttons apply one status to every order through
 * RemoteOrderDao, using a reason picked in the spinner. Closing first checks the evidence that the
 * first order's status requires, then marks the address closed, may save a manual stop, and may
 * copy the result onto other cached addresses whose order codes were scanned.
 */
package com.evnetra.drivin.app.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.activities.DrawingActivity;
import com.evnetra.drivin.app.activities.NewScannerActivity;
import com.evnetra.drivin.app.activities.OrdenesActivity;
import com.evnetra.drivin.app.activities.PicturesActivity;
import com.evnetra.drivin.app.activities.ProductsActivity;
import com.evnetra.drivin.app.adapters.OrdenesAdapter;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Reason;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.model.dao.RemoteOrderDao;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as the listener for order taps in the adapter, for completion of the remote update, and for
 * both the comment dialog and the status-change dialog, so all of them report back into this one
 * fragment.
 */
public class OrdersFragment extends Fragment implements
        OrdenesAdapter.OrdenesSelectedListener,
        RemoteOrderDao.onUpdateComplete,
        CommentFragment.AddressDataListener,
        ChangeStateOrderFragment.OnAcceptActions {

    public static final String TAG = "fragment_ordenes";
    public static final String KEY_ORDENES = "ordenes";
    public static final String KEY_VEHICLE = "vehicle";
    public static final String KEY_ROUTE = "route";
    public static final String KEY_ORDERS = "orders";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_ADDRESSES = "addresses";
    /**
     * Status values written to every order by the massive actions: rejectAllOrders writes 4 and
     * acceptAllOrders writes 2. The same numbers, along with 3 and 8, are the literal status ids
     * tested by the click listeners and the close checks below.
     */
    public static final int KEY_PRODUCTO_PARTIAL_REJECTED = 3;
    public static final int KEY_PRODUCT_FULL_REJECTED = 4;
    public static final int KEY_PRODUCT_FULL_ACCEPTED = 2;
    public static final String KEY_CODELIST = "codelist";
    public static final String KEY_ORDER = "order";
    /**
     * Compared with the lowercased description returned by getReasonSelected, so the match does
     * not depend on the case of the cached reason text.
     */
    private static final String VISITA_FUERA_DE_HORA = "visita fuera de hora";
    /**
     * onActivityResult uses this request code to recognise the result of NewScannerActivity and
     * read the scanned codes from it.
     */
    private static int REQUESTCODE_SCANNER = 200;

    /**
     * Set by the close checks just before showCloseDialog. offlineRequestCloseOrder turns 1 into
     * revisit true and 0 into revisit false. Only the non-retiro status-4 path in closeAddress
     * sets 1.
     */
    private int mSelectionToClose = 0;
    /**
     * True when the first order's reason appears in the pickup-rejected list. onResume and
     * validateCloseRejectedRetiro recompute it, and the second status dialog sets it directly. It
     * decides whether the signature screen may open for an order with status 4.
     */
    private boolean isClientContact = false;

    private Context mContext;
    private OrdenesAdapter adapter;
    private Vehicle mVehicle;
    private ArrayList<Orden> mOrdenList;
    private ListView mListview;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ListView mListOrdenes;

    private LinearLayout mRootLayout;

    private LinearLayout layoutDrawer;

    private RelativeLayout mControlBox;
    private TextView mAcceptButton;
    private TextView mRejectButton;

    private Spinner mReasonSpinner;
    private ImageView mCheckImageComment;
    private ImageView mCheckImagePicture;
    private ImageView mCheckImageSignature;


    /**
     * Records which massive action was pressed last. saveOrder sends "reject" only while
     * OnRejectOrden is true, and "approve" in every other case.
     */
    private boolean OnRejectOrden = false;
    private boolean OnAcceptOrden = false;

    /**
     * Reason lists loaded from the session cache in onCreate. mReasons feeds the reject spinner
     * and mReasonsApproved the accept spinner. The first pickup list decides client contact, and
     * the second supplies the reason description used for retiro closes.
     */
    private ArrayList<Reason> mReasons;
    private ArrayList<Reason> mReasonsApproved;
    private ArrayList<Reason> mReasonsPickUpRejected;
    private ArrayList<Reason> mReasonsPickUpRejected2;
    /**
     * Spinner labels rebuilt by initialize_reasons. Index 0 holds the prompt, so label i+1 belongs
     * to reason i of the list in use.
     */
    private ArrayList<String> mReasonString;
    /**
     * Reason id sent with the massive status update. It is 0 when no reason was chosen, and stays
     * -1 only until a reject or accept action runs.
     */
    private int mReasonActiveId;
    private Address mAddress;
    /**
     * Order codes returned by the scanner. Once the list is non-empty, tapping an order skips the
     * scanner, and closing copies the result onto every cached address that holds one of these
     * codes.
     */
    private ArrayList<String> mCodList;
    private ProgressDialogFragment mProgressDialogFragment;
    protected boolean onCreateViewCalled = false;
    protected boolean onShowDetalleActivity = false;
    /**
     * Picks the reason list that initialize_reasons and the spinner listener use: true after
     * Accept, false after Reject.
     */
    private boolean using_appoved = false;
    /**
     * The order tapped last. Both status dialogs are opened for it, including the one shown after
     * the scanner returns.
     */
    private Orden mSelectedOrden;

    private Button saveProductLayout;


    /**
     * Reads the reason lists and the arguments once per fragment instance. A null address here is
     * not an error, because onCreateView falls back to the cached active address.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mContext = getActivity();
        SessionCache cache = SessionCache.getCache(mContext);
        mCodList = new ArrayList<String>();
        mReasons = cache.getReasonList();
        mReasonsApproved = cache.getReasonApprovedList();
        mReasonsPickUpRejected = cache.getmPickUpReasonList();
        mReasonsPickUpRejected2 = cache.getmPickUpReasonList2();

        Bundle data = getArguments();
        mAddress = data.getParcelable(KEY_ADDRESS);
        mVehicle = data.getParcelable(KEY_VEHICLE);
        mOrdenList = data.getParcelableArrayList(KEY_ORDENES);
        // Reuses a progress dialog that is already registered under this tag, so a recreated
        // fragment can still dismiss the instance that was showing.
        mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("fragment_dialog_progress");
        if(mProgressDialogFragment == null){
            mProgressDialogFragment = new ProgressDialogFragment();
            mProgressDialogFragment.setArguments(new Bundle());
        }
        // Publishes the address as the active one. onStart, onResume and restoreOrderDataOffline
        // all read it back from the cache.
        SessionCache.getCache(mContext).setActiveAddress(mAddress);
    }

    /**
     * Binds the layout and wires every control. The order of the spinner setup matters: the
     * adapter is built, the listener is attached, and only then is the adapter set.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        onCreateViewCalled = true;
        View rootView = inflater.inflate(R.layout.fragment_ordenes, container, false);
        mRootLayout = (LinearLayout) rootView.findViewById(R.id.layout_orders_fragment);

        // If neither the arguments nor the cache hold an address, the host activity is finished
        // and the bare layout is returned before any view is bound.
        if (mAddress == null) {
            mAddress = SessionCache.getCache(mContext).getActiveAddress();

            if (mAddress == null) {
                getActivity().finish();
                return rootView;
            }
            mOrdenList = mAddress.getOrders();
        }

        mControlBox = (RelativeLayout) rootView.findViewById(R.id.layour_massive_actions);


        // An address that is closed and not marked for revisit is shown read-only. A dialog
        // explains this, every descendant view is disabled, and the massive-action box is hidden.
        if (mAddress.getClosed() && mAddress.getRevisit() == false) {
            AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(getActivity());
            mAlertDialogBuilder.setMessage(R.string.closed_address).setTitle(R.string.closed_title);
            AlertDialog mDialog = mAlertDialogBuilder.create();
            mDialog.show();
            deactivateAll(mRootLayout);
            if (mControlBox != null)
                mControlBox.setVisibility(View.GONE);
        }

        mListOrdenes = (ListView) rootView.findViewById(android.R.id.list);
        TextView address = (TextView) rootView.findViewById(R.id.ordernes_text_title_address);
        address.setText(mAddress.getAddress_1());

        TextView textLicense = (TextView) rootView.findViewById(R.id.txt_license_plate);
        textLicense.setText(mVehicle.getLicensePlate());

        LinearLayout layoutTakePicture = (LinearLayout) rootView.findViewById(R.id.layout_take_picture);
        LinearLayout layoutSignature = layoutDrawer = (LinearLayout) rootView.findViewById(R.id.layout_signature);
        RelativeLayout layoutComment = (RelativeLayout) rootView.findViewById(R.id.layout_comment);

        layoutTakePicture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the first order's status is checked. The picture screen opens for status 2,
                // 3, 8 or 4, and any other status shows the change-status warning instead.
                if (mAddress.getOrders().get(0).getOrder_status_id() == 2 || mAddress.getOrders().get(0).getOrder_status_id() == 3 || mAddress.getOrders().get(0).getOrder_status_id() == 8 || mAddress.getOrders().get(0).getOrder_status_id() == 4) {
                    Intent intent = new Intent(getActivity(), PicturesActivity.class);
                    intent.putExtra("hola", (Parcelable) mAddress);
                    startActivity(intent);
                } else {
                    showMessageNeedChangeStatus();

                }
            }
        });

        layoutSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the picture and comment checks, status 4 allows the signature screen only
                // when isClientContact is true.
                if (mAddress.getOrders().get(0).getOrder_status_id() == 2 || mAddress.getOrders().get(0).getOrder_status_id() == 3 || mAddress.getOrders().get(0).getOrder_status_id() == 8 || (isClientContact && mAddress.getOrders().get(0).getOrder_status_id() == 4)) {
                    Intent intent = DrawingActivity.getIntent(mContext, mAddress, isClientContact);
                    startActivity(intent);
                } else {
                    showMessageNeedChangeStatus();

                }
            }
        });

        /**
         * Event when user click on comment of Address
         */
        layoutComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAddress.getOrders().get(0).getOrder_status_id() == 2 || mAddress.getOrders().get(0).getOrder_status_id() == 3 || mAddress.getOrders().get(0).getOrder_status_id() == 8 || mAddress.getOrders().get(0).getOrder_status_id() == 4) {
                    CommentFragment commentFragment = CommentFragment.newInstance();
                    commentFragment.setListener(OrdersFragment.this);
                    commentFragment.show(getFragmentManager(), "dialog");
                } else {
                    showMessageNeedChangeStatus();

                }
            }
        });

        mRejectButton = (TextView) rootView.findViewById(R.id.ordenes_button_reject);
        mAcceptButton = (TextView) rootView.findViewById(R.id.ordenes_button_accept);
        mReasonSpinner = (Spinner) rootView.findViewById(R.id.planets_spinner);
        // -1 marks that no reason has been picked yet.
        mReasonActiveId = -1;

        final Spinner spinner = mReasonSpinner;

        ArrayAdapter<String> strings = initialize_reasons();
        mReasonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt label and is ignored. Other positions are shifted down
                // by one to index the reason list, so picking label 3 after Reject calls
                // rejectAllOrders(2), which reads mReasons.get(2).
                if (position == 0) return;
                if (using_appoved == false)
                    rejectAllOrders(position - 1);
                else
                    acceptAllOrders(position - 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                if (using_appoved == false)
                    rejectAllOrders(spinner.getSelectedItemPosition());
                else
                    acceptAllOrders(spinner.getSelectedItemPosition());
            }

        });

        mReasonSpinner.setAdapter(strings);

        mRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reject switches the spinner to the reject reasons. With no reasons it rejects
                // all orders at once with reason 0; otherwise it opens the spinner, and the choice
                // made there triggers the rejection.
                OnRejectOrden = true;
                using_appoved = false;
                ArrayAdapter<String> stringArrayAdapt = initialize_reasons();
                mReasonSpinner.setAdapter(stringArrayAdapt);
                OnAcceptOrden = false;
                if ((mReasons.size() == 0))
                    rejectAllOrders(-1);
                else
                    spinner.performClick();
            }
        });

        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is reset to the prompt position, which the listener ignores,
                // before the spinner is switched to the approved reasons. Accept then mirrors
                // Reject, using mReasonsApproved.
                spinner.setSelection(0);
                using_appoved = true;
                ArrayAdapter<String> stringArrayAdapt = initialize_reasons();
                mReasonSpinner.setAdapter(stringArrayAdapt);
                OnAcceptOrden = true;
                OnRejectOrden = false;
                if ((mReasonsApproved.size() == 0))
                    acceptAllOrders(-1);
                else
                    spinner.performClick();

            }
        });

        saveProductLayout = (Button) rootView.findViewById(R.id.layout_save_ordenes);

        saveProductLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAddress();
            }
        });


        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshOrdenList();
            }
        });

        // The adapter is built on the same mOrdenList reference that onCreate or the fallback
        // above supplied.
        adapter = new OrdenesAdapter(mContext, mOrdenList);
        mListOrdenes.setAdapter(adapter);

        // Order taps are only wired for editable addresses, using the exact negation of the
        // read-only condition above.
        if (!mAddress.getClosed() || mAddress.getRevisit()) {
            adapter.setListener(this);
        }

        mCheckImageComment = (ImageView) rootView.findViewById(R.id.img_check_comment);
        mCheckImagePicture = (ImageView) rootView.findViewById(R.id.img_check_picture);
        mCheckImageSignature = (ImageView) rootView.findViewById(R.id.img_check_signature);

        setListSize();
        return rootView;
    }

    /**
     * Takes the active address from the session cache instead of keeping the one from the
     * arguments, then stamps the visit start time if the address has none yet.
     */
    @Override
    public void onStart() {
        super.onStart();
        mAddress = SessionCache.getCache(mContext).getActiveAddress();
        if (mAddress != null) {
            mOrdenList = mAddress.getOrders();
        }
        setStartTime(mContext, mAddress);
    }



    @Override
    public void onResume() {
        super.onResume();
        mAddress = SessionCache.getCache(mContext).getActiveAddress();
        // The refresh is posted to the view so the spinner indicator can be shown;
        // refreshOrdenList turns it off once the list has been rebuilt.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
                refreshOrdenList();
            }
        });

        if (onCreateViewCalled && onShowDetalleActivity) {
            onShowDetalleActivity = false;
        }

        // The check marks and the client-contact flag are recomputed on every resume, because
        // comment, picture and signature may have changed while another screen was on top.
        showCheck();
        isClientContact = getIsClientContact();
    }

    /** Also serves SimpleOrderActivity, this screen's twin for backpack pickups. */
    public static void setStartTime(Context mContext, Address mAddress) {
        // Only the first call stamps a time, because an existing start time is kept. The server
        // time from the settings cache is preferred over the device clock unless it is 0. Both
        // values are epoch milliseconds stored as a string, and saveStop later divides this value
        // by 1000.
        if (mAddress != null) {
            if (mAddress.getmStartDateTime() == null) {
                String gmtTimeInMillis = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
                String serverTime = String.valueOf(SettingsCache.getCache(mContext).getServerTime());

                if (!serverTime.equals("0"))
                    gmtTimeInMillis = serverTime;
                mAddress.setmStartDateTime(gmtTimeInMillis);
            }
        }
    }

    /**
     * Close rules depend on the first order's status. For 2, 3 or 8, custom fields plus either a
     * picture or a signature are required. For 4, a retiro visit follows
     * validateCloseRejectedRetiro, and any other visit needs a rejection picture and a comment and
     * closes with revisit set. Any other status does nothing. For example, status 4 on a
     * non-retiro visit with a picture but an empty comment shows the required-fields error.
     */
    private void closeAddress() {
        if (mOrdenList.get(0).getOrder_status_id() == 2 || mAddress.getOrders().get(0).getOrder_status_id() == 3 || mAddress.getOrders().get(0).getOrder_status_id() == 8) {
            if (checkCustomFieldIsSet()) {
                if ((checkImagenIsSet() || checkSignatureIsSet())) {
                    mSelectionToClose = 0;
                    showCloseDialog();
                } else {
                    showError();
                }
            } else {
                showError();
            }
        }
        if (mOrdenList.get(0).getOrder_status_id() == 4) {
            if (TipoVisita.checkIsRetiro(mOrdenList.get(0).getTipo_visita())) {
                validateCloseRejectedRetiro();
            } else {
                if (checkImagenIsSet() && !checkCommentIsEmpty()) {
                    mSelectionToClose = 1;
                    showCloseDialog();
                } else {
                    showError();
                }
            }
        }
    }

    /**
     * With client contact, closing needs a picture or signature, a comment and custom fields.
     * Without it, a reason described as the out-of-hours visit needs only a picture and has its
     * own warning, while any other reason needs both picture and comment. Every successful path
     * closes without revisit.
     */
    private void validateCloseRejectedRetiro() {
        String reasonSelected = getReasonSelected();
        isClientContact = getIsClientContact();
        if (isClientContact) {

            if ((checkImagenIsSet() || checkSignatureIsSet()) && !checkCommentIsEmpty() && checkCustomFieldIsSet()) {
                mSelectionToClose = 0;
                showCloseDialog();
            } else {
                showError();
            }

        } else {
            if (reasonSelected.equals(VISITA_FUERA_DE_HORA)) {
                if (checkImagenIsSet()) {
                    mSelectionToClose = 0;
                    showCloseDialog();
                } else {
                    MessageDialogFragment fragment =
                            MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.take_picture_visitedplace), null);
                    fragment.show(getFragmentManager(), "message_error");
                }

            } else {
                if (checkImagenIsSet() && !checkCommentIsEmpty()) {
                    mSelectionToClose = 0;
                    showCloseDialog();
                } else {
                    showError();
                }
            }

        }
    }

    /**
     * Matches the first order's reason id against the pickup-rejected list. A null reason id means
     * no client contact.
     */
    private boolean getIsClientContact() {
        Integer reason_id = mOrdenList.get(0).getReason_id();
        if (reason_id == null) {
            return false;
        } else {
            for (Reason reason : mReasonsPickUpRejected) {
                if (reason.getId() == reason_id)
                    return true;
            }
            return false;
        }
    }

    /**
     * Returns the lowercased description of the first order's reason from the second pickup list.
     * It returns an empty string when the reason is null or not in that list, and an empty string
     * never matches the out-of-hours constant.
     */
    private String getReasonSelected() {
        for (Reason reason : mReasonsPickUpRejected2) {
            if (mOrdenList.get(0).getReason_id() != null && mOrdenList.get(0).getReason_id().equals(reason.getId()))
                return reason.getDescription().toLowerCase();
        }
        return "";
    }

    private void showError() {
        MessageDialogFragment fragment = MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.close_delivery_complete_requiredfields), new MessageDialogFragment.MessageDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {

            }
        });
        fragment.show(getFragmentManager(), "message_error");
    }

    /**
     * Any order still at status 1 blocks the close with a toast. Otherwise the close proceeds at
     * once, with no confirmation prompt.
     */
    private void showCloseDialog() {
        for (Orden orden : mOrdenList) {
            if (orden.getOrder_status_id() == 1) {
                Toast.makeText(getActivity(), R.string.cant_close_order, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        offlineRequestCloseOrder();
    }


    /**
     * Runs on the thread started by offlineRequestCloseOrder. It scans every order of every cached
     * address for a code in mCodList, then either clones the matches or finishes the activity
     * directly.
     */
    private void findAddressToClone() {
        SessionCache cache = SessionCache.getCache(mContext);
        ArrayList<Address> addressList = cache.getAddressList(); //Direcciones totales
        ArrayList<Address> addressForClone = new ArrayList<Address>(); //Direcciones en la lista a replicar
        for (Address address : addressList) {
            for (Orden order : address.getOrders()) {
                for (String codeOrder : mCodList) {
                    if (order.getCode().equals(codeOrder)) {
                        addressForClone.add(address);
                    }
                }
            }
        }
        if (addressForClone.size() > 0) {
            cloneAddress(addressForClone, cache, addressList);
        } else {
            ((OrdenesActivity) getActivity()).finish_closing();
        }
    }

    /**
     * Only the first order of each matched address receives the status, edit time, location fields
     * and reason of the current address's first order. At address level it copies the picture,
     * signature, custom-field and comment state, forces closed, copies revisit, and marks the
     * address for upload.
     */
    private void cloneAddress(ArrayList<Address> addressForClone, SessionCache cache, ArrayList<Address> addressList) {
        for (Address clonerAddress : addressForClone) {

            Orden clonerOrder = clonerAddress.getOrders().get(0);
            clonerOrder.setOrder_status_id(mAddress.getOrders().get(0).getOrder_status_id());
            clonerOrder.setEditedTimestamp(mAddress.getOrders().get(0).getEditedTimestamp());

            clonerOrder.setLatitude(mAddress.getOrders().get(0).getLatitude());
            clonerOrder.setLongitude(mAddress.getOrders().get(0).getLongitude());
            clonerOrder.setmSpeed(mAddress.getOrders().get(0).getmSpeed());
            clonerOrder.setmAccuracy(mAddress.getOrders().get(0).getmAccuracy());
            clonerOrder.setmLocationTimestamp(mAddress.getOrders().get(0).getmLocationTimestamp());
            clonerOrder.setReason_id(mAddress.getOrders().get(0).getReason_id());

            clonerAddress.setHasImage(mAddress.getHasImage());
            clonerAddress.setmHasImageRejected(mAddress.getmHasImageRejected());

            clonerAddress.setImages(mAddress.getImages());
            clonerAddress.setCustomFields(mAddress.getCustomFields());
            clonerAddress.setHasSignature(mAddress.getHasSignature());
            clonerAddress.setmHasCustomFields(mAddress.getmHasCustomFields());

            clonerAddress.SetComment(mAddress.getComment());


            clonerAddress.setClosed(true);
            clonerAddress.setRevisit(mAddress.getRevisit());


            // The clone records the current address's scenario id in its clone field and keeps its
            // own scenario id.
            clonerAddress.setmAddressScenarioIdClone(mAddress.getAddressScenarioId());
            clonerAddress.setmStartDateTime(mAddress.getmStartDateTime());
            clonerAddress.setShouldUpdate(true);


        }


        // The updated list is written back to the cache before the activity finishes closing.
        cache.setAddressList(updateAddressList(addressForClone, addressList));
        ((OrdenesActivity) getActivity()).finish_closing();
    }

    /**
     * Each entry of the full list whose id matches a clone is replaced by that clone; entries
     * without a clone stay as they were. The list passed in is changed in place and also returned.
     */
    private ArrayList<Address> updateAddressList(ArrayList<Address> addressForClone, ArrayList<Address> addressList) {
        for (Address clonerAddress : addressForClone) {
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).getId() == clonerAddress.getId()) {
                    addressList.set(i, clonerAddress);
                }
            }
        }
        return addressList;
    }

    public ArrayList<String> getCodeList() {
        return mCodList;
    }

    private void showMessageNeedChangeStatus() {
        MessageDialogFragment fragment = MessageDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.must_change_delivery_status), new MessageDialogFragment.MessageDialogListener() {
            @Override
            public void onDialogPositiveClick(DialogFragment dialog) {

            }
        });
        fragment.show(getFragmentManager(), "message_error_entrega");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    /**
     * Recurses into nested groups, so every descendant is disabled and made unclickable, not only
     * the direct children. The group passed in keeps its own state.
     */
    public void deactivateAll(ViewGroup list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            view.setEnabled(false);
            view.setClickable(false);
            if (view instanceof ViewGroup) {
                deactivateAll((ViewGroup) view);
            }
        }
    }


    /**
     * Builds a fresh label list on each call, with the prompt first, from the approved reasons or
     * the main reasons depending on using_appoved. For example, two approved reasons after Accept
     * give the labels prompt, A, B. It also replaces mReasonString, which
     * openChangeStateOrderFragment passes on.
     */
    public ArrayAdapter<String> initialize_reasons() {
        mReasonString = new ArrayList<String>();
        mReasonString.add(getString(R.string.choose_reason));

        if (mReasons == null) {
            mReasons = new ArrayList<Reason>();
        }
        if (mReasonsApproved == null) {
            mReasonsApproved = new ArrayList<>();
        }

        ArrayList<Reason> tobeUsed = using_appoved ? mReasonsApproved : mReasons;
        for (int i = 0; i < tobeUsed.size(); i++) {
            if (using_appoved == false)
                mReasonString.add(mReasons.get(i).getDescription());
            else
                mReasonString.add(mReasonsApproved.get(i).getDescription());
        }

        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_dropdown_item_1line, mReasonString);
        stringArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);

        return stringArrayAdapter;
    }


    /**
     * The signature tick also shows when custom fields are set, even without a signature.
     */
    public void showCheck() {
        mCheckImageComment.setVisibility(checkCommentIsEmpty() ? View.INVISIBLE : View.VISIBLE);
        mCheckImagePicture.setVisibility(checkImagenIsSet() ? View.VISIBLE : View.INVISIBLE);
        mCheckImageSignature.setVisibility((checkSignatureIsSet() || mAddress.getmHasCustomFields()) ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean checkCommentIsEmpty() {
        return TextUtils.isEmpty(mAddress.getComment().trim());
    }

    /**
     * Which picture flag counts depends on the first order's status. For 2, 3 or 8 the general
     * image flag is used, for 4 the rejection-image flag is used, and any other status counts as
     * no picture.
     */
    private boolean checkImagenIsSet() {

        if (mAddress.getOrders().get(0).getOrder_status_id() == 2 || mAddress.getOrders().get(0).getOrder_status_id() == 3 || mAddress.getOrders().get(0).getOrder_status_id() == 8) {
            return mAddress.getHasImage();
        } else if (mAddress.getOrders().get(0).getOrder_status_id() == 4 && mAddress.getmHasImageRejected())
            return true;

        return false;
    }

    private boolean checkCustomFieldIsSet() {
        return mAddress.getmHasCustomFields();
    }

    /**
     * A stored signature URL counts as a signature even when the flag is false.
     */
    private boolean checkSignatureIsSet() {
        return mAddress.getSignatureUrl() != null || mAddress.getHasSignature();
    }

    /**
     * Only screens at most 800 pixels tall are affected. The 130 is set on the layout params in
     * raw pixels.
     */
    private void setListSize() {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        if (metrics.heightPixels <= 800)
            mSwipeRefreshLayout.getLayoutParams().height = 130;
    }

    /**
     * Runs the close in this order: save a manual stop if the device is close enough, mark the
     * address closed and set revisit from mSelectionToClose, stamp the edit time, store the
     * address as active and in the cached list, dismiss any progress dialog, and then clone or
     * finish.
     */
    private void offlineRequestCloseOrder() {
        checkManualStop();

        SessionCache cache = SessionCache.getCache(mContext);
        mAddress.setClosed(true);
        if (mSelectionToClose == 1)
            mAddress.setRevisit(true);
        else if (mSelectionToClose == 0)
            mAddress.setRevisit(false);

        // Uses the same server-time rule as setStartTime: the server value replaces the device GMT
        // millis unless it is 0.
        String gmtTimeInMillis = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
        String serverTime = String.valueOf(SettingsCache.getCache(mContext).getServerTime());

        if (!serverTime.equals("0"))
            gmtTimeInMillis = serverTime;
        mAddress.setEditedTimestamp(gmtTimeInMillis);
        mAddress.setShouldUpdate(true);
        // The address's orders are replaced by the session cache's order list, not by mOrdenList.
        mAddress.setOrders(cache.getOrdenList());

        cache.setActiveAddress(mAddress);
        cache.updateAddressList(mAddress);

        if (mProgressDialogFragment != null) {
            if (mProgressDialogFragment.isAdded())
                mProgressDialogFragment.dismissAllowingStateLoss();
        }

        // Cloning happens only when scanned codes exist and the first order's visit type is one of
        // the five codes in checkOrderisEntEtrEma. On that path finish_closing is called from
        // cloneAddress if some address matched, or from findAddressToClone otherwise.
        if (mCodList.size() > 0 && checkOrderisEntEtrEma()) {

            // The clone search runs on a separate thread and ends by calling finish_closing from
            // that thread.
            Thread myThreadA = new Thread(new Runnable()
            {
                @Override
                public void run()
                {


                    findAddressToClone();
                }
            });

            myThreadA.start();
        } else
            ((OrdenesActivity) getActivity()).finish_closing();
    }

    /**
     * Nothing is saved when there is no last location. Otherwise Location.distanceTo gives the
     * distance in meters, and a stop is saved only when that distance is strictly below the
     * cache's stop area.
     */
    private void checkManualStop() {
        SessionCache cache = SessionCache.getCache(mContext);

        RouteCache.SerializableLatLng serializableLatLng = cache.getLastLocation();
        if (serializableLatLng != null) {
            double latitude = serializableLatLng.getLatitude();
            double longitude = serializableLatLng.getLongitude();
            Location location = new Location("");
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            double distance = location.distanceTo(mAddress.getLocation());
            if (distance < cache.getStopArea()) {
                saveStop(mAddress, location, distance);
            }
        }
    }

    /**
     * Builds a final, planned, manual stop for this address at the last known location and inserts
     * it into the local database.
     */
    private void saveStop(Address address, Location location, double distance) {
        SessionCache cache = SessionCache.getCache(mContext);
        ArrayList<Integer> addressList = new ArrayList<>();
        addressList.add(address.getAddressScenarioId());

        DrivinStop stop = new DrivinStop();
        stop.setStopId(address.getId());
        stop.setLatitude(location.getLatitude());
        stop.setLongitude(location.getLongitude());
        stop.setAddressScenariosIds(addressList);
        stop.setmType(DrivinStop.PLANNED_STOP);
        stop.setIsFinalStop(true);

        // The route id comes from the first cached route; a null entry at that index gives a null
        // route id.
        Route route = cache.getRouteList().get(0);
        stop.setRouteId(route != null ? route.getId() : null);
        stop.setOrganizationId(cache.getActiveVehicle().getOrganizationId());

        // Parses the start time stamped by setStartTime in onStart and converts it from
        // milliseconds to seconds.
        Double startTimestamp = Double.valueOf(address.getmStartDateTime());
        Double startTimestampConverted = startTimestamp / 1000.0;

        stop.setStartTimestamp(startTimestampConverted);
        double gmtTimeInMillis = Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis();
        double serverTime = SettingsCache.getCache(mContext).getServerTime();

        if (serverTime != 0) {
            gmtTimeInMillis = serverTime;
        }

        // Elapsed seconds are divided by 60, so the value stored as duration is in minutes. For
        // example, a start of 1,000,000 ms and a current time of 1,600,000 ms give 1000 s and 1600
        // s, a difference of 600 s, stored as 10.0.
        double durationInSeconds = (gmtTimeInMillis / 1000.0) - startTimestampConverted;
        durationInSeconds = ((durationInSeconds) / 60.0);
        stop.setDuration(durationInSeconds);
        stop.setManual(true);
        stop.setDistanceToPod(distance);
        Database.getDatabase(mContext).insert(stop);
    }

    /**
     * Only the first order's visit type is tested, using equals against each constant.
     */
    private boolean checkOrderisEntEtrEma() {
        String tipo_visita = mOrdenList.get(0).getTipo_visita();
        return tipo_visita.equals(TipoVisita.TIPO_ENTREGA_MAD) || tipo_visita.equals(TipoVisita.TIPO_ENTREGA_ESTANDAR) || tipo_visita.equals(TipoVisita.TIPO_ENTREGA_TRANSFERENCIA) || tipo_visita.equals(TipoVisita.TIPO_ENTREGA_DEVOLUCION) || tipo_visita.equals(TipoVisita.TIPO_ENTREGA_PICKUP);
    }

    /**
     * Orders with products open the products screen after the order, address and products are
     * stored in the cache. Orders without products open the second status dialog for a retiro
     * visit. Any other visit first needs camera and storage permission, then goes to the scanner
     * on the first tap, and opens the status dialog directly once codes exist.
     */
    @Override
    public void onOrdenSelected(final Orden orden, int position) {
        mSelectedOrden = orden;

        if (orden.getProductos().size() == 0) {

            if (TipoVisita.checkIsRetiro(orden.getTipo_visita())) {
                openChangeStateOrderFragment2();
            } else {

                // When a permission is missing, the tap only triggers the request and ends, so the
                // order must be tapped again after the permission is granted.
                if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    if (mCodList.size() > 0) {
                        openChangeStateOrderFragment();
                    } else {
                        // The action derived from the visit type is passed to the scanner together
                        // with the order and the current code list.
                        int action = TipoVisita.findAction(orden.getTipo_visita());
                        Intent intent = new Intent(mContext, NewScannerActivity.class);
                        intent.putExtra(KEY_ORDER, (Parcelable) orden);
                        intent.putExtra(KEY_CODELIST, mCodList);
                        intent.putExtra(NewScannerActivity.KEY_ACTION, action);
                        startActivityForResult(intent, REQUESTCODE_SCANNER);
                    }
                }
            }

        } else {
            onShowDetalleActivity = true;
            ArrayList<Product> productos = new ArrayList<Product>();
            productos = orden.getProductos();
            SessionCache cache2 = SessionCache.getCache(mContext);
            cache2.setActiveOrden(orden);
            cache2.setActiveAddress(mAddress);
            cache2.setProductoList(productos);
            startActivity(ProductsActivity.getIntent(mContext, orden, productos, mVehicle, mAddress));
        }
    }


    public void updatePDD() {
        restoreOrderDataOffline();
    }

    /**
     * With no context, the refresh indicator is stopped without reloading the list.
     */
    private void refreshOrdenList() {
        if (mContext != null)
            updatePDD();
        else
            mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Sets the status on every order object in place. ordenesAux holds the same objects in the
     * same order. The list is then disabled, the refresh indicator shown and the update sent.
     */
    private void changeStatusIdOrdenes(int status_id) {
        ArrayList<Orden> ordenes = mOrdenList;
        ArrayList<Orden> ordenesAux = new ArrayList<Orden>();
        for (int i = 0; i < ordenes.size(); i++) {
            Orden orden = ordenes.get(i);
            orden.setOrder_status_id(status_id);
            ordenesAux.add(orden);
        }

        mOrdenList = ordenesAux;
        mListOrdenes.setEnabled(false);
        mSwipeRefreshLayout.setRefreshing(true);
        saveOrder();
    }

    /**
     * reason_id is an index into mReasons, not an id. -1 means no reason and sends 0; any other
     * value sends the id of the reason at that index.
     */
    private void rejectAllOrders(int reason_id) {
        if (reason_id != -1) {
            mReasonActiveId = mReasons.get(reason_id).getId();
        } else {
            mReasonActiveId = 0;
        }
        changeStatusIdOrdenes(KEY_PRODUCT_FULL_REJECTED);
    }

    /**
     * Mirrors rejectAllOrders, but reads the index from mReasonsApproved and writes status 2.
     */
    private void acceptAllOrders(int reason_id) {
        if (reason_id != -1) {
            mReasonActiveId = mReasonsApproved.get(reason_id).getId();
        } else {
            mReasonActiveId = 0;
        }
        changeStatusIdOrdenes(KEY_PRODUCT_FULL_ACCEPTED);
    }


    /**
     * Sends every order id with a single action string and the active reason. This fragment is
     * registered as the DAO's listener, and its callbacks reload the list from the cache.
     */
    public void saveOrder() {
        List<Integer> orders_ids = new ArrayList<Integer>();
        for (int i = 0; i < mOrdenList.size(); i++) {
            Orden orden = mOrdenList.get(i);
            orders_ids.add(orden.getId());
        }
        String action;
        if (OnRejectOrden == true)
            action = "reject";
        else
            action = "approve";

        RemoteOrderDao remoteOrderDao = new RemoteOrderDao(mContext);
        remoteOrderDao.setListener(this);
        remoteOrderDao.updateOrdersByStatus(orders_ids, action, mVehicle, mReasonActiveId);
    }

    /**
     * Clears the adapter before refilling it from the cached active address, so orders are not
     * listed twice. It also resyncs mAddress and mOrdenList, and ends the refresh indicator.
     */
    public void restoreOrderDataOffline() {
        adapter.clear();

        mAddress = SessionCache.getCache(mContext).getActiveAddress();
        mOrdenList = mAddress.getOrders();
        adapter.addAll(mOrdenList);

        adapter.notifyDataSetChanged();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onOrderUpdateOffline() {

        mAddress.setShouldUpdate(true);
        restoreOrderDataOffline();

    }


    /**
     * Stores the comment on the current address, updates the ticks, and calls onResume directly to
     * rerun the list refresh and the client-contact check.
     */
    @Override
    public void setAddressComment(String message) {
        mAddress.SetComment(message);
        showCheck();
        onResume();
    }

    @Override
    public String getAddressComment() {
        return mAddress.getComment();
    }

    @Override
    public void sendOfflineRefreshSignal() {
        mAddress.setShouldUpdate(true);
        restoreOrderDataOffline();

    }


    /**
     * Only an OK scanner result that carries data replaces mCodList with the codes under
     * "order_code" and opens the status dialog for the tapped order. A cancelled scan leaves the
     * codes unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_SCANNER) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    mCodList = (ArrayList<String>) data.getSerializableExtra("order_code");
                    openChangeStateOrderFragment();
                }
            }
        }
    }

    private void openChangeStateOrderFragment() {
        // Passes mReasonString as it was built by the last initialize_reasons call, so its labels
        // follow whichever list, reject or approved, was loaded last.
        ChangeStateOrderFragment changeStateFragment = ChangeStateOrderFragment.newInstance(mSelectedOrden, mReasonString, mReasons, mReasonsApproved, mAddress, mReasonsPickUpRejected);
        changeStateFragment.setListener(this);
        changeStateFragment.show(getFragmentManager(), "change_order_status_dialog");
    }

    /**
     * Does nothing when no order has been tapped yet. Unlike the first dialog, this one receives
     * both pickup reason lists and reports client contact back.
     */
    private void openChangeStateOrderFragment2() {
        if (mSelectedOrden == null)
            return;

        ChangeStateOrderFragment2.newInstance(
                mSelectedOrden, mAddress, mReasonsPickUpRejected, mReasonsPickUpRejected2,
                new ChangeStateOrderFragment2.OnAcceptActions() {
                    @Override
                    public void onAccept(boolean acceptIsClientContact) {
                        isClientContact = acceptIsClientContact;
                        mAddress.setShouldUpdate(true);
                        restoreOrderDataOffline();
                        // For a client-contact order with status 4, the signature screen opens at
                        // once through its layout's click listener, which allows exactly that
                        // case.
                        if (isClientContact == true && mOrdenList.get(0).getOrder_status_id() == 4)
                            layoutDrawer.performClick();
                    }

                    @Override
                    public void onCancel() {
                        // On cancel, onResume runs again to reload the list and the check marks.
                        onResume();
                    }
                })
                .show(getFragmentManager(), "change_order_status_dialog_2");
    }

}
