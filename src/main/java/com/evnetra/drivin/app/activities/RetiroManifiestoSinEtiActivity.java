/*
 * Lets the user register pickup entries for the order passed in the launching intent, one per OT
 * code with a piece count, stored as Realm RetiroCxp records of type 5. An OT typed in, returned
 * by the scanner screen or delivered by the DataEditing broadcast all go through validateAll, then
 * checkOtIsDuplicated, then insertOt. validateAll rejects empty input and OTs already stored.
 * checkOtIsDuplicated then checks the format and, while online, asks the server before inserting.
 * Three live async queries are attached in onStart and detached in onStop: this order's type 5
 * records feed the list, all of this order's records feed the piece counter, and every stored
 * record feeds the duplicate check. Scanner and connectivity receivers exist only between onResume
 * and onPause, and the connectivity state together with forceOffline decides whether the server is
 * asked.
 */
package com.evnetra.drivin.app.activities;

import android.annotation.SuppressLint;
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
import com.evnetra.drivin.app.CxpObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.RetiroUnitarioAdapter;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.realmObjects.RetiroCxp;
import com.evnetra.drivin.app.receivers.ConnectivityReceiver;
import com.evnetra.drivin.app.utils.CxpObjectPreferences;
import com.evnetra.drivin.app.utils.ValidarOtCxp;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as its own click, delete, dialog, scanner and connectivity listener, so those callbacks
 * all run on the main thread against the same Realm instance and fields.
 */
public class RetiroManifiestoSinEtiActivity extends AppCompatActivity implements View.OnClickListener, RetiroUnitarioAdapter.OnDeleteListener, YesNoDialogFragment.YesNoDialogListener, DataEditing.OnfinishScannerListener, ConnectivityReceiver.ConnectivityReceiverListener {
    private static final String TAG = RetiroManifiestoSinEtiActivity.class.getSimpleName();
    private Button mButton_add, mButton_scan, mButton_deleteAll, mButton_back;
    private TextView mTextView_totalRegisters;
    private EditText mEditText_pieceNumber, mEditText_ot;
    /**
     * Extra key that NewScannerActivity's result uses to carry the scanned OT back to
     * onActivityResult.
     */
    public static final String KEY_OT = "otot";
    /**
     * Kept as the raw string from the intent and only shown as the counter's denominator, never
     * parsed.
     */
    private String totalPieces;
    private Orden mOrden;
    private ListView listView;
    /**
     * The list's records, this order's records across all types for the counter, and every stored
     * record for the duplicate check; each is reassigned by its change listener.
     */
    private RealmResults<RetiroCxp> retiroCxps, retiroCxpsTotal, retiroCxpsTotalGlobal;
    private RetiroUnitarioAdapter retiroUnitarioAdapter;
    private Context mContext;
    private Realm realm;
    private DataEditing dataEditing;
    /**
     * Service code from the last scan; it is cleared after an insert or a rejected OT so it is not
     * attached to the next entry.
     */
    private String serviceCode;
    private ProgressDialog progressDialog;
    /**
     * Stays null when preferences hold no services, and insertOt then stores no service on the
     * record.
     */
    private ArrayList<CxpObject> serviceList;
    private ConnectivityReceiver connectivityReceiver;
    //network status
    private boolean isConnected;
    /**
     * Set only when the user accepts storing offline after a network failure; nothing here sets it
     * back, so later OTs skip the server while this activity lives.
     */
    private  boolean forceOffline = false;
    private TextView mTextView_status_validation;

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retiro_manifiesto_sin_eti);
        // Opened here and closed in onDestroy; every query and transaction in this class runs on
        // this instance.
        realm = Realm.getDefaultInstance();
        mContext = this;

        // The order and the expected total come from the intent; onStart's queries filter on
        // mOrden's id.
        if (getIntent().getExtras() != null) {
            mOrden = getIntent().getParcelableExtra("order");
            totalPieces = getIntent().getStringExtra("totalpieces");
            Log.i(TAG, "onCreate: " + mOrden.getTipo_visita());
        }
        bindViews();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void bindViews() {
        mButton_add = findViewById(R.id.mButton_add);
        mButton_scan = findViewById(R.id.mButton_scan);
        mButton_deleteAll = findViewById(R.id.mButton_deleteAll);
        mButton_back = findViewById(R.id.mButton_back);
        mTextView_totalRegisters = findViewById(R.id.mTextView_totalRegisters);
        mEditText_pieceNumber = findViewById(R.id.mEditText_pieceNumber);
        mEditText_ot = findViewById(R.id.mEditText_ot);
        mTextView_status_validation = findViewById(R.id.mTextView_status_validation);
        listView = findViewById(R.id.listView);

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
                // Request code 200 is the one onActivityResult matches.
                startActivityForResult(intent, 200);
            }
        });

        // Enter on the OT field submits like the add button; returning true consumes the key so it
        // is not also handled by the field.
        mEditText_ot.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    validateAll();
                    return true;
                }
                return false;
            }
        });

        tryGetServicesLocal();

    }

    private void tryGetServicesLocal() {
        CxpObjectPreferences cxpObjectPreferences = new CxpObjectPreferences(this);
        ArrayList<CxpObject> cxpObjectServicios = cxpObjectPreferences.getCxpObjectServicios();
        if (cxpObjectServicios != null) {
            serviceList = cxpObjectServicios;
        }
    }

    /**
     * Checks run in this order: empty OT, then an OT already stored anywhere, then a missing or
     * zero count, then format and server. Leading zeros are trimmed first, so "00123" and "123"
     * count as the same OT.
     */
    private void validateAll() {
        if (mEditText_ot.getText().toString().trim().equals("")) {
            notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.ot_missing), "notify");
        } else {
            if (!checkOtisDuplicatedOffline(DataEditing.trimLeadingZeros(mEditText_ot.getText().toString().trim()))) {

                // Only an empty field or the exact text "0" is rejected here.
                if (mEditText_pieceNumber.getText().toString().trim().equals("") || (mEditText_pieceNumber.getText().toString().trim().equals("0"))) {
                    notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.missing_quantity_to_pickup), "notify");
                } else {
                    checkOtIsDuplicated(DataEditing.trimLeadingZeros(mEditText_ot.getText().toString().trim()));
                }
            } else {
                // Dropped so a rejected scan's service is not stored with the next OT.
                serviceCode = null;
                notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.ot_already_saved), "notify");
            }
        }
    }

    /**
     * Despite the name, the local format check comes first. The server is asked only while
     * connected and not forced offline, and otherwise the OT is inserted without any server reply.
     */
    private void checkOtIsDuplicated(final String ot) {
        if (ValidarOtCxp.validar(ot)) {
            if (isConnected && !forceOffline) {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setTitle("");
                progressDialog.setMessage(getString(R.string.progress_processing) + "...");
                progressDialog.show();
                // Not cancelable, so the user cannot act until the response or failure callback
                // dismisses it.
                progressDialog.setCancelable(false);

                // The reply's JSON decides whether the OT is stored.
                ApiUtils.obtenerCliente(mContext, ApiUtils.OTSTATUS_TIME_OUT).getOtStatus(ot,
                        String.valueOf(1)).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // Runs before the isDestroyed check, and dismissDialog repeats that check
                        // itself.
                        dismissDialog();
                        if (isDestroyed()) return;
                        // A null body leaves nothing inserted and shows the HTTP status.
                        if (response.body() != null) {
                            JsonObject jsonObject = response.body().getAsJsonObject();
                            // The body must carry a boolean "success", and a string "detail" when
                            // success is false.
                            if (jsonObject.get("success").getAsBoolean()) {
                                insertOt(ot);
                            } else {
                                notifyDialog(getString(R.string.dialog_title_warning), jsonObject.get("detail").getAsString(), "notify");
                            }
                        } else {
                            notifyDialog(getString(R.string.dialog_title_warning), response.code() + " " + response.message(), "notify");
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissDialog();
                        if (isDestroyed()) return;
                        Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
                        // Retrofit reports a request that could not complete, such as a network
                        // error or timeout, as an IOException. Only that case offers to store the
                        // OT offline, and any other throwable just shows a toast.
                        if (t instanceof IOException) {
                            getFragmentManager().beginTransaction().add(YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                                    getString(R.string.connect_problem_validating_ot),
                                    new YesNoDialogFragment.YesNoDialogListener() {
                                        @Override
                                        public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
                                            // From here on every OT skips the server.
                                            forceOffline = true;
                                            // Updates the status label to OFF and also marks
                                            // isConnected false until the receiver reports again.
                                            onNetworkConnectionChanged(false);
                                            insertOt(ot);
                                        }
                                    }
                            ), "offline").commitAllowingStateLoss();
                        } else {
                            Toast.makeText(mContext, "Conversion issue!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                // Offline path: the OT passed the local format check and is stored without a
                // server check.
                insertOt(ot);
            }
        } else {
            serviceCode = null;
            notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.ot_not_valid), "notify");
        }
    }

    /**
     * Stores the OT for this order with the count typed in and, when a scan supplied a service
     * code found in serviceList, that service's id and short name. For example, serviceCode "7"
     * with a service of id 7 stores 7 and its short name. When the code is not found, servicio is
     * left unset and the short name is stored as null.
     */
    private void insertOt(final String ot) {
        Integer codigoTemp = null;
        String shortServTemp = null;
        if (serviceCode != null && serviceList != null) {
            for (CxpObject cxpObject : serviceList) {
                // The code is parsed as an integer and compared with each service's id; if several
                // ids match, the last one wins.
                if (cxpObject.getId() == Integer.valueOf(serviceCode).intValue()) {
                    codigoTemp = cxpObject.getId();
                    shortServTemp = cxpObject.getShort_name();
                }
            }
        }

        // Copied into final locals so the transaction's inner class can read them.
        final Integer finalServiceCodeCxp = codigoTemp;
        final String finalServiceShortCxp = shortServTemp;

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RetiroCxp cxp = realm.createObject(RetiroCxp.class);
                cxp.setType_(5);
                cxp.setOrder_id(mOrden.getId());
                // The count is read from the field when the transaction runs, which on the online
                // path is after the server replies.
                cxp.setCount(Integer.valueOf(mEditText_pieceNumber.getText().toString().trim()));
                cxp.setOt(ot);

                if (finalServiceCodeCxp != null) {
                    cxp.setServicio(finalServiceCodeCxp);
                }
                cxp.setShort_servicio(finalServiceShortCxp);

                realm.copyToRealm(cxp);
            }
        });

        // Clears the inputs and the scanned service so the next entry starts empty.
        mEditText_ot.setText("");
        mEditText_pieceNumber.setText("");
        serviceCode = null;
    }

    /**
     * Stores the OT for this order with a fixed count of 1 and no service. Unlike insertOt, it
     * leaves serviceCode as it is.
     */
    private void insertOtauto(final String ot) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RetiroCxp cxp = realm.createObject(RetiroCxp.class);
                cxp.setType_(5);
                cxp.setOrder_id(mOrden.getId());
                cxp.setCount(1); //siempre así!
                cxp.setOt(ot);

                realm.copyToRealm(cxp);
            }
        });

        mEditText_ot.setText("");
        mEditText_pieceNumber.setText("");
    }

    /**
     * Safe to call from network callbacks: it does nothing once the activity is destroyed or when
     * no dialog is showing.
     */
    private void dismissDialog() {
        if (isDestroyed()) return;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Linear scan over every stored record, whatever its order or type; records with no OT are
     * skipped. Returns true on the first exact match.
     */
    private boolean checkOtisDuplicatedOffline(String s) {
        for (RetiroCxp cxp : retiroCxpsTotalGlobal) {
            if (cxp.getOt() != null)
                if (s.equals(cxp.getOt())) {
                    return true;
                }
        }
        return false;
    }

    /**
     * A null change set only refreshes the list. The first count is drawn from callback2 once the
     * totals have loaded.
     */
    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
        @Override
        public void onChange(RealmResults<RetiroCxp> cxps, OrderedCollectionChangeSet changeSet) {
            if (changeSet == null) {
                retiroUnitarioAdapter.notifyDataSetChanged();
                return;
            }
            retiroCxps = cxps;
            retiroUnitarioAdapter.notifyDataSetChanged();
            showInfoPieces();
        }
    };

    /**
     * Keeps retiroCxpsTotal pointing at the latest results so obtainSize sums the current data,
     * and redraws the counter, including on the first async load.
     */
    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback2 = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
        @Override
        public void onChange(RealmResults<RetiroCxp> cxps, OrderedCollectionChangeSet changeSet) {

            retiroCxpsTotal = cxps;
            showInfoPieces();
        }
    };

    /**
     * Only keeps the global results current for checkOtisDuplicatedOffline, with no redraw.
     */
    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callbackGlobal = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
        @Override
        public void onChange(RealmResults<RetiroCxp> tracks, OrderedCollectionChangeSet changeSet) {
            retiroCxpsTotalGlobal = tracks;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The list shows only this order's type 5 records, which are the ones this screen creates.
        retiroCxps = realm.where(RetiroCxp.class)
                .equalTo("order_id", mOrden.getId())
                .and()
                .equalTo("type_", 5)
                .findAllAsync();

        // Includes every type for this order, so the counter can exceed the sum of the listed
        // rows.
        retiroCxpsTotal = realm.where(RetiroCxp.class)
                .equalTo("order_id", mOrden.getId()).findAllAsync();

        // Not filtered by order, so an OT saved under any other order also counts as a duplicate.
        retiroCxpsTotalGlobal = realm.where(RetiroCxp.class).findAllAsync();

        // The adapter gets the live results before they finish loading; callback refreshes it once
        // data arrives.
        retiroUnitarioAdapter = new RetiroUnitarioAdapter(retiroCxps);
        listView.setAdapter(retiroUnitarioAdapter);
        retiroCxps.addChangeListener(callback);
        retiroCxpsTotal.addChangeListener(callback2);
        retiroCxpsTotalGlobal.addChangeListener(callbackGlobal);

        // Row delete taps come back to onDeleteClick.
        retiroUnitarioAdapter.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws the counter from whatever retiroCxpsTotal holds right now; callback2 redraws it
        // once the query has loaded.
        showInfoPieces();
        registerScanner();
        registerConnectivityChanges();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterScanner();
        unregisterConnectivityChanges();
    }

    /**
     * One receiver is reused across resumes, so barcode broadcasts reach finishScanner only while
     * the activity is in the foreground.
     */
    private void registerScanner() {
        if (dataEditing == null)
            dataEditing = new DataEditing(this, true);

        registerReceiver(dataEditing, new IntentFilter("action.chilexpress.BARCODE_DATA"));
    }

    private void unregisterScanner() {
        if (dataEditing != null)
            unregisterReceiver(dataEditing);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detached here and attached again with fresh queries in onStart, so stopped activities
        // get no Realm callbacks.
        retiroCxps.removeChangeListener(callback);
        retiroCxpsTotal.removeChangeListener(callback2);
        retiroCxpsTotalGlobal.removeChangeListener(callbackGlobal);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away so the dialog is not left attached to a destroyed
        // activity.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
        // Closed after super.onDestroy; every RealmResults field is unusable from here on.
        realm.close();
    }

    /**
     * Passes the activity as listener, so the tag given here picks the action in
     * onYesNoDialogPositiveClick.
     */
    private void showMessageDialog(String title, String message, String tag) {
        YesNoDialogFragment.newInstance(title,
                message,
                this
        ).show(getFragmentManager(), tag);
    }

    /**
     * commitAllowingStateLoss lets this run from a network callback even after the activity's
     * state was saved, where a plain commit would throw.
     */
    private void notifyDialog(String title, String message, String tag) {
        getFragmentManager().beginTransaction().add(MessageDialogFragment.newInstance(title, message, null), tag).commitAllowingStateLoss();
    }

    @SuppressLint("SetTextI18n")
    private void showInfoPieces() {
        // Shows summed counts over the expected total; records with counts 2 and 3 and totalPieces
        // "10" give "5/10".
        mTextView_totalRegisters.setText(String.format("%d/%s", obtainSize(), totalPieces));
    }

    /**
     * Adds the count of every record in this order, not the number of records.
     */
    private int obtainSize() {
        int size = 0;
        for (RetiroCxp cxp : retiroCxpsTotal) {
            size += cxp.getCount();
        }
        return size;
    }

    /**
     * Only the "delete_all" tag has an action, and any other tag is ignored.
     */
    @Override
    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
        String tag = dialog.getTag();
        switch (tag) {
            case "delete_all":
                deleteAll();
                break;
        }
    }

    private void deleteAll() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deletes only the listed type 5 records of this order; other types stay in
                // retiroCxpsTotal and stay counted.
                retiroCxps.deleteAllFromRealm();
            }
        });
    }

    /**
     * Uses its own listener, so the activity's tag switch is not involved in single deletes.
     */
    @Override
    public void onDeleteClick(final int position) {
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                getString(R.string.sure_delete_all),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // The position is looked up in the live results when the user
                                // confirms, not when the row was tapped.
                                RetiroCxp cxpDelete = retiroCxps.get(position);
                                if (cxpDelete != null)
                                    cxpDelete.deleteFromRealm();
                            }
                        });
                    }
                }
        ).show(getFragmentManager(), "delete_action");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mButton_deleteAll:
                // With an empty list no confirmation is shown and nothing happens.
                if (retiroCxps.size() > 0)
                    showMessageDialog(getString(R.string.dialog_title_warning),
                            getString(R.string.sure_delete_all),
                            "delete_all");
                break;
            case R.id.mButton_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled scans or other request codes leave the fields untouched.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            mEditText_ot.setText(data.getStringExtra(RetiroManifiestoSinEtiActivity.KEY_OT));
            serviceCode = data.getStringExtra("key_servicecode");
            // load() blocks until the async query has finished, so the duplicate check that
            // follows sees every stored record.
            retiroCxpsTotalGlobal.load();
            validateAll();
        }
    }

    /**
     * Hardware scanner path from DataEditing; it feeds the same validation as the scanner screen
     * and typed input.
     */
    @Override
    public void finishScanner(String barcode, String serviceCode) {
        this.serviceCode = serviceCode;
        mEditText_ot.setText(barcode);
        validateAll();
    }

    private void registerConnectivityChanges() {
        if (connectivityReceiver == null)
            connectivityReceiver = new ConnectivityReceiver(this);

        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterConnectivityChanges() {
        if (connectivityReceiver == null) return;
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * Called by the connectivity receiver and by the offline choice; isConnected decides whether
     * checkOtIsDuplicated asks the server.
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        this.isConnected = isConnected;
        Log.i(TAG, "onNetworkConnectionChanged: " + this.isConnected);
        // The label shows ON only when connected and not forced offline, the same condition
        // checkOtIsDuplicated uses.
        mTextView_status_validation.setText((isConnected && !forceOffline) ? "ON" : "OFF");
        mTextView_status_validation.setBackgroundResource((isConnected && !forceOffline) ? R.color.button_background_color : R.color.route_non_georef_item);
    }
}
