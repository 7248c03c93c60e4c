/*
 * Records office pickups for one order. Each entry pairs an OT code with a piece count and is
 * stored as a Realm RetiroCxp of type 7 tied to the order id. The OT can be typed, read by the
 * hardware scanner broadcast, or returned from the scanner activity. validateAll checks the input
 * and looks for duplicates across all stored entries, then checkSheetisDuplicated asks the server
 * for approval when online, or inserts directly when offline. Three async queries opened in
 * onStart feed the list, the piece counter and the duplicate search; onStop detaches them and
 * onDestroy closes the Realm. Connectivity broadcasts drive the ON/OFF badge, and a network
 * failure can switch the screen into forced offline mode.
 */
package com.evnetra.drivin.app.activities;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.evnetra.drivin.app.CxpBarCode.DataEditing;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.RetiroUnitarioAdapter;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.realmObjects.RetiroCxp;
import com.evnetra.drivin.app.receivers.ConnectivityReceiver;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RetiroOficinaActivity extends AppCompatActivity implements View.OnClickListener,
        RetiroUnitarioAdapter.OnDeleteListener, YesNoDialogFragment.YesNoDialogListener,
        DataEditing.OnfinishScannerListener, ConnectivityReceiver.ConnectivityReceiverListener{

    //region Constants
    private static final String TAG = RetiroOficinaActivity.class.getSimpleName();
    /**
     * Extra key under which the scanner activity returns the read code; it is read in
     * onActivityResult for request 200.
     */
    public static final String KEY_OT="otot";
    //endregion

    //region Variables
    private Realm realm;
    /**
     * Entries of type 7 for this order. These back the list adapter and are what both delete
     * actions remove.
     */
    private RealmResults<RetiroCxp> retiroCxps;
    /**
     * All entries for this order, whatever their type; obtainSize sums their counts for the
     * counter.
     */
    private RealmResults<RetiroCxp> retiroCxpsTotal;
    /**
     * Every entry in the Realm across all orders; checkOtisDuplicated searches it, so an OT
     * already saved under any order is rejected.
     */
    private RealmResults<RetiroCxp> retiroCxpsTotalGlobal;
    private Orden mOrden;
    private Context mContext;
    private RetiroUnitarioAdapter retiroUnitarioAdapter;
    private boolean isConnected;
    /**
     * Set once the user accepts offline mode after an IOException and never reset here, so later
     * inserts skip the server check for the life of this activity.
     */
    private boolean forceOffline = false;
    private ProgressDialog progressDialog;
    /**
     * Expected piece total from the launching intent, shown as the counter's denominator; it stays
     * null when no extras were passed.
     */
    private String totalPieces;
    //endregion

    //region Components
    private Button mButton_add;
    private Button mButton_scan;
    private Button mButton_deleteAll;
    private Button mButton_back;
    private EditText mEditText_ot;
    private EditText mEditText_pieceNumber;
    private TextView mTextView_status_validation;
    private TextView mTextView_totalRegisters;
    private ListView listView;
    //endregion

    //region Listeners

    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback =
            new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
                @Override
                public void onChange(RealmResults<RetiroCxp> collection, OrderedCollectionChangeSet changeSet) {
                    // This early return skips showInfoPieces; the first count is drawn from
                    // callback2 once the totals have loaded.
                    if (changeSet == null) {
                        // The first time async returns with an null changeSet.
                        retiroUnitarioAdapter.notifyDataSetChanged();
                        return;
                    }
                    // Replaces the field with the delivered collection before the adapter refresh
                    // and counter redraw.
                    retiroCxps = collection;
                    retiroUnitarioAdapter.notifyDataSetChanged();
                    showInfoPieces();
                }
            };

    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback2 =
            new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
                @Override
                public void onChange(RealmResults<RetiroCxp> collection, OrderedCollectionChangeSet changeSet) {
                    // Stores the latest results and redraws the counter, including on the first
                    // async load.
                    retiroCxpsTotal = collection;
                    showInfoPieces();
                }
            };

    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callbackGlobal =
            new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
                @Override
                public void onChange(RealmResults<RetiroCxp> collection, OrderedCollectionChangeSet changeSet) {
                    // Only stores the results; no view is redrawn from this set.
                    retiroCxpsTotalGlobal = collection;
                }
            };
    //endregion

    //region Override-Callbacks
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retiro_oficina);
        realm = Realm.getDefaultInstance();
        mContext = this;
        // onStart and insertOt read mOrden, so the screen expects to be started with the "order"
        // parcelable extra.
        if (getIntent().getExtras() != null) {
            mOrden = getIntent().getParcelableExtra("order");
            totalPieces = getIntent().getStringExtra("totalpieces");
            Log.i(TAG, "onCreate: " + mOrden.getTipo_visita());
        }

        bindViews();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    private void bindViews() {
        mButton_add = (Button) findViewById(R.id.mButton_add);
        mButton_scan = (Button) findViewById(R.id.mButton_scan);
        mButton_deleteAll = (Button) findViewById(R.id.mButton_deleteAll);
        mButton_back = (Button) findViewById(R.id.mButton_back);
        mTextView_totalRegisters = (TextView) findViewById(R.id.mTextView_totalRegisters);
        mEditText_pieceNumber = (EditText) findViewById(R.id.mEditText_pieceNumber);
        mEditText_ot = (EditText) findViewById(R.id.mEditText_ot);
        mTextView_status_validation = (TextView) findViewById(R.id.mTextView_status_validation);
        listView = (ListView) findViewById(R.id.listView);

        // Delete-all and back share the activity's onClick; add and scan get their own listeners
        // below.
        mButton_deleteAll.setOnClickListener(this);
        mButton_back.setOnClickListener(this);
        mButton_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAll();
            }
        });

        mButton_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, NewScannerActivity.class);
                intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_SIMPLE);
                // Request code 200 is matched in onActivityResult, where the returned code is put
                // into the OT field.
                startActivityForResult(intent, 200);
            }
        });

        mEditText_ot.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter submits, so the matching key-up does not validate a
                // second time; other keys return false and reach the EditText normally.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    validateAll();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Checks run in this order: OT present, count present and not "0", OT not already stored. The
     * first failure shows a warning and stops. Example: OT "000123" with count "2" becomes "123",
     * which is then searched for in retiroCxpsTotalGlobal.
     */
    private void validateAll() {
        // ot should not be empty
        if (!mEditText_ot.getText().toString().trim().equals("")) {      //ot leida
            // piece count should not be empty or zero
            if(mEditText_pieceNumber.getText().toString().trim().equals("") ||
                    mEditText_pieceNumber.getText().toString().trim().equals("0")){
                notifyDialog(getString(R.string.dialog_title_warning),getString(R.string.missing_quantity_to_pickup),"notify");
            }else {
                // Leading zeros are stripped before comparison, so "0042" and "42" count as the
                // same OT; the same trimmed form is what gets stored.
                boolean isDuplicated = checkOtisDuplicated(DataEditing.trimLeadingZeros(mEditText_ot.getText().toString().trim()));
                if (!isDuplicated) {
                    String ot = DataEditing.trimLeadingZeros(mEditText_ot.getText().toString().trim());
                    // check if planilla has been validated..so we can check if ot already exist
                    checkSheetisDuplicated(ot);        //si no es duplicado efectivamente , insertas la ot
                }else {         // is ot is already on list?
                    notifyDialog(getString(R.string.dialog_title_warning),getString(R.string.ot_already_saved),"notify");
                }
            }
        } else {
            notifyDialog(getString(R.string.dialog_title_warning),getString(R.string.ot_missing),"notify");
        }
    }

    /**
     * Online path: shows a non-cancelable progress dialog and asks the server for the sheet
     * status, and only success=true inserts. When offline or forced offline, the entry is inserted
     * at once without a server call.
     */
    private void checkSheetisDuplicated(final String ot) {
        if ((!forceOffline) && (isConnected)) {
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage(getString(R.string.progress_processing)+"...");
            progressDialog.show();
            progressDialog.setCancelable(false);
            Call<JsonObject> call = ApiUtils.obtenerCliente(mContext, ApiUtils.OTSTATUS_TIME_OUT).getPlanillaStatus(ot);
            call.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    dismissDialog();
                    // Callbacks can arrive after the activity is gone; returning early avoids
                    // touching dialogs or the Realm that onDestroy has closed.
                    if (isDestroyed()) {
                        return; // activity is dead so everything should die
                    }
                    if (response.isSuccessful()) {
                        JsonObject element = response.body().getAsJsonObject();
                        // The body is expected to carry a boolean "success" and, when false, a
                        // "detail" text that is shown to the user.
                        boolean isSuccessful = element.get("success").getAsBoolean();
                        if (isSuccessful) {
                            insertOt(ot);
                        } else {
                            notifyDialog(getString(R.string.dialog_title_warning), element.get("detail").getAsString(), "sheet_duplicated");
                        }
                    } else {
                        // A non-2xx response shows the HTTP code, and nothing is inserted.
                        notifyDialog(getString(R.string.dialog_title_warning), "Error " + response.code(), "sheet_duplicated");
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    dismissDialog();
                    t.printStackTrace();
                    if (isDestroyed()) {
                        return; // activity is dead so everything should die
                    }
                    Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
                    // An IOException signals network trouble, including timeouts, rather than a
                    // conversion failure; only in that case is the user offered to continue
                    // offline.
                    if (t instanceof IOException) {
                        getFragmentManager().beginTransaction().add(YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                                getString(R.string.connect_problem_validating_ot), new YesNoDialogFragment.YesNoDialogListener() {
                                    @Override
                                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                                        // Setting forceOffline before the UI update makes the
                                        // badge show OFF even though isConnected is still true.
                                        forceOffline = true;
                                        onNetworkConnectionChanged(false);  //set offline mode UI
                                        insertOt(ot);
                                    }
                                }), "offline").commitAllowingStateLoss();

                    } else {
                        Toast.makeText(mContext, "Conversion issue!", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        } else {        //offline mode
            insertOt(ot);
        }
    }

    //  solamente se inserta el registro
    private void insertOt(final String ot) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RetiroCxp retiroCxp = realm.createObject(RetiroCxp.class);
                retiroCxp.setType_(7);
                retiroCxp.setOrder_id(mOrden.getId());
                // The count is read from the field at insert time, after any server round-trip,
                // not at validation time.
                retiroCxp.setCount(Integer.valueOf(mEditText_pieceNumber.getText().toString().trim()));
                retiroCxp.setOt(ot);
                realm.copyToRealm(retiroCxp);
            }
        });
        // The fields are cleared only after the transaction commits, so a failed write leaves the
        // input in place.
        mEditText_ot.setText("");
        mEditText_pieceNumber.setText("");
    }

    /**
     * Linear scan over every stored entry that skips entries without an OT and returns true on the
     * first match.
     */
    private boolean checkOtisDuplicated(String ot) {
        for (RetiroCxp retiroCxp : retiroCxpsTotalGlobal) {
            if (retiroCxp.getOt() != null) {
                if (ot.equals(retiroCxp.getOt()))
                    return true;
            }
        }
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The queries are async, so the results start empty and fill in later; the listeners
        // attached below react when they load.
        retiroCxps = realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId()).and().equalTo("type_", 7).findAllAsync();
        retiroCxpsTotal = realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId()).findAllAsync();
        retiroCxpsTotalGlobal = realm.where(RetiroCxp.class).findAllAsync();
        // The adapter holds the live results object, so inserts and deletions appear once callback
        // calls notifyDataSetChanged.
        retiroUnitarioAdapter = new RetiroUnitarioAdapter(retiroCxps);
        listView.setAdapter(retiroUnitarioAdapter);
        retiroCxps.addChangeListener(callback);
        retiroCxpsTotal.addChangeListener(callback2);
        retiroCxpsTotalGlobal.addChangeListener(callbackGlobal);
        retiroUnitarioAdapter.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the counter on each resume; until the totals query loads, the sum is 0.
        showInfoPieces();
        // Receivers are registered here and unregistered in onPause, so scans and connectivity
        // updates reach only a visible screen.
        registerScanner();
        registerConnectivityChanges();
    }


    @Override
    protected void onPause() {
        super.onPause();
        unregisterScanner();
        unregisterConnectivityChanges();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removes the listeners added in onStart so a stopped activity gets no Realm updates;
        // onStart builds fresh queries when the screen returns.
        retiroCxps.removeChangeListener(callback);
        retiroCxpsTotal.removeChangeListener(callback2);
        retiroCxpsTotalGlobal.removeChangeListener(callbackGlobal);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a still-open progress dialog before teardown so its window is not left
        // attached.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
        // The Realm is closed last, after onStop has removed all listeners.
        realm.close();
    }

    //endregion

    //region Actions
    private void registerScanner() {
        // The receiver is created once and reused across resumes.
        if (dataEditing == null) {
            dataEditing = new DataEditing(this, true);
        }
        // DataEditing reports each read code back through finishScanner.
        registerReceiver(dataEditing, new IntentFilter("action.chilexpress.BARCODE_DATA"));
    }

    private void unregisterScanner() {
        if (dataEditing != null)
            unregisterReceiver(dataEditing);
    }

    /**
     * Show a simple yes/no dialog fragment with text and buttons.
     */
    private void showMessageDialog(String title, String message, String tag) {
        // Passes this activity as the listener, so a positive click lands in
        // onYesNoDialogPositiveClick with the given tag.
        YesNoDialogFragment
                .newInstance(title, message, this)
                .show(getFragmentManager(), tag);
    }

    /**
     * Show a simple message dialog fragment, unless the activity is destroyed.
     */
    private void notifyDialog(String title, String message, String tag) {
        if (isDestroyed()) {
            return; // activity is dead so everything should die
        }
        // commitAllowingStateLoss lets the dialog be added even after onSaveInstanceState, as can
        // happen from a late network callback.
        getFragmentManager().beginTransaction()
                .add(MessageDialogFragment.newInstance(title, message, null), tag)
                .commitAllowingStateLoss();
    }

    /**
     * Shows the picked up pieces against the expected total.
     */
    private void showInfoPieces() {
        // Example: entries with counts 3 and 2 and an expected total of "10" show "5/10".
        mTextView_totalRegisters.setText(String.format("%d/%s",
                obtainSize(),totalPieces));
    }

    /**
     * @return cantidad de piezas de la boleta relacionada
     */
    private int obtainSize() {
        int count = 0;
        // Sums counts, not rows, across every entry type for this order.
        for (RetiroCxp retiroCxp : retiroCxpsTotal) {
            count += retiroCxp.getCount();
        }
        return count;
    }

    @Override
    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
        // Dispatches on the fragment tag; only "delete_all" leads to an action here.
        switch (dialog.getTag()) {
            case "delete_all":
                deleteAll();
                break;

        }
    }

    private void deleteAll() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Removes only this order's type-7 entries; entries of other types remain and
                // still count toward the total.
                retiroCxps.deleteAllFromRealm();
            }
        });
    }

    private void dismissDialog() {
        if (isDestroyed()) {
            return; // activity is dead so everything should die
        }
        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.dismiss();
    }

    @Override
    public void onDeleteClick(final int position) {
        // Asks for confirmation before deleting one row. The entry is looked up by position when
        // the user confirms, so the position refers to whatever retiroCxps holds at that moment.
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                getString(R.string.sure_delete_all), new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                RetiroCxp retiroCxp = retiroCxps.get(position);
                                if (retiroCxp != null)
                                    retiroCxp.deleteFromRealm();
                            }
                        });
                    }
                }).show(getFragmentManager(), "delete_action");
    }
    //endregion

    //region View.OnClickListener
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mButton_deleteAll:
                // The confirmation is offered only when there is something to delete.
                if (retiroCxps.size() > 0)
                    showMessageDialog(getString(R.string.dialog_title_warning),
                            getString(R.string.sure_delete_all), "delete_all");
                break;
            case R.id.mButton_back:
                finish();
                break;
        }
    }


    //region onActivity Result
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 200:
                if (resultCode == RESULT_OK) {
                    mEditText_ot.setText(data.getStringExtra(KEY_OT));
                    // load() blocks until the async global query is ready, so the duplicate check
                    // in validateAll sees every stored entry.
                    retiroCxpsTotalGlobal.load();
                    validateAll();
                }
                break;

        }
    }
    //endregion

    @Override
    public void finishScanner(String code, String type) {
        // Called by DataEditing when the hardware scanner reads a code; the code is validated at
        // once, as with a manual Enter.
        mEditText_ot.setText(code);
        validateAll();
    }

    //region Connectivity Receiver
    private ConnectivityReceiver connectivityReceiver;
    private DataEditing dataEditing;


    /**
     * Registers a receiver to be notified about connectivity changes.
     */
    private void registerConnectivityChanges() {
        // Created lazily and reused; unregistering is skipped if it was never created.
        if (connectivityReceiver == null)
            connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterConnectivityChanges() {
        if (connectivityReceiver == null)
            return;
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        this.isConnected = isConnected;     // property assigned
        Log.i(TAG, "onNetworkConnectionChanged: " + this.isConnected);
        // The badge shows ON only when the device is connected and offline mode is not forced, the
        // same two flags checkSheetisDuplicated tests.
        mTextView_status_validation.setText((isConnected && !forceOffline) ? "ON" : "OFF");
        mTextView_status_validation.setBackgroundResource((isConnected && !forceOffline)
                ? R.color.button_background_color : R.color.route_non_georef_item);
    }
    //endregion

    //endregion
}
