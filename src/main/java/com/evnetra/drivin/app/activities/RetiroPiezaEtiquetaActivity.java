/*
 * Records the pieces collected for one order. Each label, whether typed, scanned by camera or
 * pushed by a hardware scanner broadcast, is stored as a type 3 row with count 1. A single manual
 * count is stored as a type 4 row. Three asynchronous Realm queries are opened in onStart: this
 * order's type 3/4 rows, all of this order's rows, and every stored row. Their change listeners
 * redraw the list, the counter and the input locks. A label goes through validateAll: a local
 * duplicate check, a check that no manual count must be cleared first, a format check, and then,
 * when online and not forced offline, a server status lookup before the row is written.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
 * Acts as the listener for adapter deletes, the delete-all and back buttons, tagged yes/no
 * dialogs, hardware scanner results and connectivity changes.
 */
public class RetiroPiezaEtiquetaActivity extends AppCompatActivity implements RetiroUnitarioAdapter.OnDeleteListener,
        View.OnClickListener,
        YesNoDialogFragment.YesNoDialogListener,
        DataEditing.OnfinishScannerListener,
        ConnectivityReceiver.ConnectivityReceiverListener {

    private Context mContext;

    /**
     * Extra key under which the camera scanner returns the label text, read in onActivityResult.
     */
    public static final String KEY_OT = "otot";

    private Orden mOrden;
    /**
     * Expected piece total from the launching intent, shown unparsed as the right side of the
     * "n/total" counter.
     */
    private String totalPieces;

    private ListView listView;
    private TextView mTextView_totalRegisters;
    private TextView mTextView_status_validation;
    private Button mButton_scan;
    private Button mButton_deleteAll;
    private Button mButton_add;
    private Button mButton_back;
    private EditText mEditText_pieceNumber;
    private EditText mEditText_ot;

    private ProgressDialog progressDialog;
    private ConnectivityReceiver connectivityReceiver;
    private DataEditing dataEditing;
    /**
     * Online validation runs only when isConnected is true and forceOffline is false. forceOffline
     * is set once the user accepts offline mode after a network failure, and nothing in this class
     * clears it.
     */
    private boolean isConnected;
    private boolean forceOffline = false;

    private static final String TAG = RetiroPiezaEtiquetaActivity.class.getSimpleName();

    private RetiroUnitarioAdapter retiroUnitarioAdapter;
    /**
     * Feeds the list and the lock logic.
     */
    private RealmResults<RetiroCxp> retiroCxps;
    /**
     * Used only to sum counts for the counter.
     */
    private RealmResults<RetiroCxp> retiroCxpsTotal;
    /**
     * Scanned for labels already stored under any order.
     */
    private RealmResults<RetiroCxp> retiroCxpsTotalGlobal;
    private Realm realm;
    /**
     * Service code from the last scan, used by insertOt to look up the service in serviceList. It
     * is reset to null after each insert, rejection or manual add.
     */
    private String serviceCode;
    /**
     * Services read from preferences. It stays null if none are stored, in which case labels are
     * saved without service data.
     */
    private ArrayList<CxpObject> serviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retiro_pieza_etiqueta);

        mContext = this;
        // Opened here and closed in onDestroy, so every query, listener and transaction of this
        // screen must run between those two calls.
        realm = Realm.getDefaultInstance();

        if (getIntent().getExtras() != null) {
            // The caller must supply the "order" extra, because onStart and both insert methods
            // read mOrden.getId().
            mOrden = getIntent().getExtras().getParcelable("order");
            totalPieces = getIntent().getExtras().getString("totalpieces");
            Log.i(TAG, "onCreate: " + mOrden.getTipo_visita());
        }

        bindViews();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen, the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Types 3 (scanned label) and 4 (manual count)
        retiroCxps = realm.where(RetiroCxp.class)
                .equalTo("order_id", mOrden.getId())
                .between("type_", 3, 4)
                .findAllAsync();

        // All of this order's rows regardless of type, used only for the piece total.
        retiroCxpsTotal = realm.where(RetiroCxp.class)
                .equalTo("order_id", mOrden.getId())
                .findAllAsync();

        // Every stored row across all orders, so a label saved under another order is also
        // reported as a duplicate.
        retiroCxpsTotalGlobal = realm.where(RetiroCxp.class).findAllAsync();

        // The adapter is built on results that may still be loading; callback refreshes it once
        // they arrive.
        retiroUnitarioAdapter = new RetiroUnitarioAdapter(retiroCxps);
        listView.setAdapter(retiroUnitarioAdapter);
        // Listeners are attached here and removed in onStop, so Realm changes made while the
        // activity is stopped do not touch the views. The first callback after attaching delivers
        // the initial async load.
        retiroCxps.addChangeListener(callback);
        retiroCxpsTotal.addChangeListener(callback2);
        retiroCxpsTotalGlobal.addChangeListener(callbackGlobal);
        retiroUnitarioAdapter.setListener(this);
    }

    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback = new
            OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
                @Override
                public void onChange(RealmResults<RetiroCxp> cxpResponses, OrderedCollectionChangeSet changeSet) {
                    retiroCxps = cxpResponses;
                    retiroUnitarioAdapter.notifyDataSetChanged();
                    showInfoPieces();
                    // Re-applies the field locks on the first load and after every insert or delete
                    // of type 3/4 rows.
                    checkBlockOptions(cxpResponses);
                }
            };

    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback2 = new
            OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
                @Override
                public void onChange(RealmResults<RetiroCxp> cxpResponses, OrderedCollectionChangeSet changeSet) {
                    retiroCxpsTotal = cxpResponses;
                    // Only the counter: showInfoPieces also rewrites the count field, whose watcher
                    // locks the inputs.
                    mTextView_totalRegisters.setText(String.format("%d/%s", obtainSize(), totalPieces));
                }
            };

    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callbackGlobal = new
            OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
                @Override
                public void onChange(RealmResults<RetiroCxp> cxpResponses, OrderedCollectionChangeSet changeSet) {
                    // Only keeps the reference current; the duplicate check reads it when a label
                    // is validated.
                    retiroCxpsTotalGlobal = cxpResponses;
                }
            };

    @Override
    protected void onResume() {
        super.onResume();

        // This can run before retiroCxpsTotal has loaded, in which case it shows a count of 0
        // until callback2 redraws it on the first load.
        showInfoPieces();
        // The scanner and connectivity receivers are registered only between onResume and onPause,
        // so this activity does not receive barcodes broadcast while it is paused.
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

        // Mirrors onStart, which builds new result sets on each start, so each restart ends up
        // with exactly one listener per result set.
        retiroCxps.removeChangeListener(callback);
        retiroCxpsTotal.removeChangeListener(callback2);
        retiroCxpsTotalGlobal.removeChangeListener(callbackGlobal);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away; a network reply arriving later stops at the
        // isDestroyed checks in the callbacks.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
        // Closed after super.onDestroy; no Realm access may follow in this activity.
        realm.close();
    }

    private void registerConnectivityChanges() {
        // The receiver is created once and reused, with this activity as the target of its
        // connectivity callbacks.
        if (connectivityReceiver == null) connectivityReceiver = new ConnectivityReceiver(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterConnectivityChanges() {
        // Skips unregistering when no receiver was ever created.
        if (connectivityReceiver == null) return;
        unregisterReceiver(connectivityReceiver);
    }

    private void registerScanner() {
        // The activity is passed in as the scanner listener whose finishScanner handles each
        // barcode.
        if (dataEditing == null) dataEditing = new DataEditing(this, true);
        IntentFilter filter = new IntentFilter("action.chilexpress.BARCODE_DATA");
        registerReceiver(dataEditing, filter);
    }

    private void unregisterScanner() {
        if (dataEditing != null) unregisterReceiver(dataEditing);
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

        // Delete-all and back are routed through onClick below; add, scan and the enter keys have
        // their own listeners.
        mButton_deleteAll.setOnClickListener(this);
        mButton_back.setOnClickListener(this);

        mButton_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAll();
            }
        });

        // Pressing enter in the label field validates it the same way as the add button.
        mEditText_ot.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        validateAll();
                        return true;
                    }
                }

                return false;
            }
        });

        mButton_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, NewScannerActivity.class);
                intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_SIMPLE);
                // Request code 200 is matched in onActivityResult.
                startActivityForResult(intent, 200);
            }
        });

        mEditText_pieceNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // A blank or "0" count is ignored and the key is not consumed. For
                        // example, "3" creates one type 4 row with count 3.
                        if (!mEditText_pieceNumber.getText().toString().trim().equals("") && !mEditText_pieceNumber.getText().toString().trim().equals("0")) {
                            mEditText_pieceNumber.clearFocus();
                            addManual();
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        // Typing a count while no type 3/4 rows exist disables the label field, so only one entry
        // mode is active at a time; clearing the count re-enables it.
        mEditText_pieceNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!editable.toString().equals("")) {
                    // With rows present, the lock is left to checkBlockOptions, which keeps the
                    // label field enabled.
                    if (retiroCxps.size() == 0)
                        mEditText_ot.setEnabled(false);
                } else
                    mEditText_ot.setEnabled(true);
            }
        });

        // Typing a label disables the count field. Clearing it hands the locks back to
        // checkBlockOptions for the current rows.
        mEditText_ot.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (!editable.toString().equals("")) {
                    mEditText_pieceNumber.setEnabled(false);
                } else {
                    checkBlockOptions(retiroCxps);
                }
            }
        });

        // Services are loaded only here, so later preference changes are not seen until the
        // activity is created again.
        tryGetServicesLocal();
    }

    private void tryGetServicesLocal() {
        CxpObjectPreferences preferences = new CxpObjectPreferences(this);
        ArrayList<CxpObject> myPreferences = preferences.getCxpObjectServicios();
        if (myPreferences != null)
            serviceList = myPreferences;
    }

    /**
     * Checks run in order: empty field, duplicate label anywhere in the database, then an existing
     * manual count, then checkOtIsDuplicated for the format and server checks. If a manual count
     * exists, a delete_all dialog is offered instead. Confirming it only deletes, and the label
     * stays in the field to be submitted again.
     */
    private void validateAll() {
        if (!mEditText_ot.getText().toString().trim().equals("")) {
            if (!checkOtisDuplicatedOffline(mEditText_ot.getText().toString().trim())) {
                if (!checkShouldClean()) {
                    checkOtIsDuplicated(mEditText_ot.getText().toString().trim());
                } else
                    showMessageDialog(getString(R.string.dialog_title_warning),
                            getString(R.string.clean_quantity_entered),
                            "delete_all");
            } else {
                // Clearing serviceCode keeps a rejected scan's service from being attached to a
                // later label.
                serviceCode = null;
                notifyDialog(getString(R.string.dialog_title_warning),
                        getString(R.string.ot_already_saved),
                        "notify");
            }
        } else
            notifyDialog(getString(R.string.dialog_title_warning),
                    getString(R.string.missing_required_fields),
                    "notify");
    }

    private void dismissDialog() {
        // Callbacks can arrive after the activity is destroyed, when onDestroy has already
        // dismissed the dialog.
        if (isDestroyed()) return;

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * The count field mirrors the order's total. For example, two labels plus a manual count of 5
     * show "7/total" and put 7 in the field.
     */
    private void showInfoPieces() {
        mTextView_totalRegisters.setText(String.format("%d/%s", obtainSize(), totalPieces));
        mEditText_pieceNumber.setText(String.valueOf(obtainSize()));
    }

    /**
     * Sums count over all of the order's rows, not the number of rows: each label adds 1 and a
     * manual entry adds its full count. It returns 0 while the async query is still empty.
     */
    private int obtainSize() {
        int size = 0;

        for (RetiroCxp r : retiroCxpsTotal) {
            size += r.getCount();
        }

        return size;
    }

    /**
     * Linear scan over every stored row, skipping rows without a label, such as manual counts. The
     * comparison is exact, on the value the caller has already trimmed.
     */
    private boolean checkOtisDuplicatedOffline(String ot) {
        for (RetiroCxp r : retiroCxpsTotalGlobal) {
            if (r.getOt() != null)
                if (ot.equals(r.getOt())) return true;
        }

        return false;
    }

    private void checkOtIsDuplicated(final String ot) {
        if (ValidarOtCxp.validar(ot)) {
            // When offline, or after the user has chosen offline mode, the label is saved without
            // the server check.
            if (!(isConnected && !forceOffline)) {
                insertOt(ot);
                return;
            }

            // The non-cancelable progress dialog blocks further input until one of the callbacks
            // dismisses it.
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setTitle("");
            progressDialog.setMessage(getString(R.string.progress_processing) + "...");
            progressDialog.show();
            progressDialog.setCancelable(false);

            Call<JsonObject> validarOtStatusInterface = ApiUtils.obtenerCliente(
                    mContext, ApiUtils.OTSTATUS_TIME_OUT
            ).getOtStatus(ot, String.valueOf(1));

            // Retrofit runs the request in the background and delivers these callbacks on the main
            // thread, so they can touch views and the Realm opened there.
            validarOtStatusInterface.enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    dismissDialog();
                    if (isDestroyed()) return;
                    // A null body, as Retrofit returns for a non-2xx status, inserts nothing and
                    // shows the HTTP status.
                    if (response.body() != null) {
                        JsonObject result = response.body();
                        JsonObject jsonObject = result.getAsJsonObject();
                        // The body must hold a boolean "success". When it is false, the "detail"
                        // string is shown as the reason and nothing is inserted.
                        boolean success = jsonObject.get("success").getAsBoolean();

                        if (success) {
                            insertOt(ot);
                        } else {
                            notifyDialog(getString(R.string.dialog_title_warning),
                                    jsonObject.get("detail").getAsString(),
                                    "notify");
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

                    // Only I/O failures, including timeouts, offer offline mode; any other failure
                    // just closes the progress dialog and shows no message.
                    if (t instanceof IOException) {
                        getFragmentManager().beginTransaction().add(YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                                getString(R.string.connect_problem_validating_ot),
                                new YesNoDialogFragment.YesNoDialogListener() {
                                    @Override
                                    public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
                                        // Accepting switches to offline mode for the rest of this
                                        // activity's life, sets the status badge to OFF, and saves
                                        // the label without server validation.
                                        forceOffline = true;
                                        onNetworkConnectionChanged(false);
                                        insertOt(ot);
                                    }
                                }), "offline").commitAllowingStateLoss();
                    }
                }
            });
        } else {
            // The label failed the local format check, so the scanned service code is dropped
            // together with it.
            serviceCode = null;
            notifyDialog(getString(R.string.dialog_title_warning),
                    getString(R.string.ot_not_valid),
                    "notify");
        }
    }

    /**
     * Synchronous write, so the row exists before the field is cleared; the list and counter
     * update through the change listeners.
     */
    private void insertOt(final String ot) {
        final Integer finalServiceCodeCxp;
        final String finalServiceShortCxp;

        // Service data is attached only when both a scanned service code and a stored service list
        // exist; a typed label gets none.
        if (serviceCode != null && serviceList != null) {
            Integer obj_service = null;
            String short_service = null;

            for (CxpObject cxpObject : serviceList) {

                // serviceCode must parse as an integer. If several entries match, the last one
                // wins, and no match leaves both values null.
                if(cxpObject.getId() == Integer.valueOf(serviceCode).intValue())
                {
                    obj_service = cxpObject.getId();
                    short_service = cxpObject.getShort_name();
                }

            }
            finalServiceCodeCxp = obj_service;
            finalServiceShortCxp = short_service;

        } else {
            finalServiceCodeCxp = null;
            finalServiceShortCxp = null;
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Each label becomes its own type 3 row with count 1, so each label adds one to
                // the counter.
                RetiroCxp retiroCxp = realm.createObject(RetiroCxp.class);
                retiroCxp.setType_(3);
                retiroCxp.setOrder_id(mOrden.getId());
                retiroCxp.setCount(1);
                retiroCxp.setOt(ot);

                // setServicio is skipped when no service matched, leaving that field at the value
                // createObject gave it.
                if (finalServiceCodeCxp != null){
                    retiroCxp.setServicio(finalServiceCodeCxp);
                }

                retiroCxp.setShort_servicio(finalServiceShortCxp);
                realm.copyToRealm(retiroCxp);
            }
        });
        // Clearing the label fires its watcher, which hands the count-field lock back to
        // checkBlockOptions.
        mEditText_ot.setText("");
        serviceCode = null;
    }

    private void addManual() {
        // The count is read from the field before the transaction. The key listener has already
        // rejected "" and "0".
        final String pieceCount = mEditText_pieceNumber.getText().toString();
        // Runs on a background thread. The new row reaches the screen through the change
        // listeners, and errors are only printed.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RetiroCxp retiroCxp = realm.createObject(RetiroCxp.class);
                retiroCxp.setType_(4);
                retiroCxp.setOrder_id(mOrden.getId());
                // The text must be all digits for Integer.valueOf; for example, "12" stores a
                // single type 4 row with count 12.
                retiroCxp.setCount(Integer.valueOf(pieceCount));
                realm.copyToRealm(retiroCxp);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {

            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
            }
        });
        serviceCode = null;
    }

    /**
     * Only the first row is checked. A type 4 row there means a manual count is stored and must be
     * cleared before labels are added.
     */
    private boolean checkShouldClean() {
        return retiroCxps.size() > 0 && retiroCxps.get(0).getType_() == 4;
    }

    private void showMessageDialog(String title, String message, String tag) {
        // The activity is the listener, so the tag passed here selects the action in
        // onYesNoDialogPositiveClick.
        YesNoDialogFragment.newInstance(title, message, this).
                show(getFragmentManager(), tag);
    }

    private void notifyDialog(String title, String message, String tag) {
        if (isDestroyed()) return;

        // commitAllowingStateLoss lets the message show even when a network reply arrives after
        // the activity's state was saved.
        getFragmentManager().beginTransaction()
                .add(MessageDialogFragment.newInstance(title, message, null), tag)
                .commitAllowingStateLoss();
    }

    @Override
    public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
        // Dispatches by fragment tag; only delete_all has an action, and any other tag does
        // nothing.
        switch (dialogFragment.getTag()) {
            case "delete_all":
                deleteAll();
                break;
        }
    }

    private void deleteAll() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deletes only this order's type 3 and 4 rows; other rows of the order stay and
                // still count toward the total.
                retiroCxps.deleteAllFromRealm();
            }
        });
    }

    /**
     * With no rows, the count field opens and is emptied. Once rows exist, it is locked and the
     * label field is opened.
     */
    private void checkBlockOptions(RealmResults<RetiroCxp> responses) {
        if (responses.size() == 0) {
            mEditText_pieceNumber.setEnabled(true);
            mEditText_pieceNumber.setText("");
        } else {
            mEditText_pieceNumber.setEnabled(false);
            mEditText_ot.setEnabled(true);
        }
    }

    @Override
    public void onDeleteClick(final int position) {
        // The row is deleted only after confirmation. The position is read again inside the
        // transaction, so it refers to the list as it is at that moment.
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                getString(R.string.sure_delete_all),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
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

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mButton_deleteAll:
                // The confirmation is only offered when there is something to delete.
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
        // Cancelled scans are ignored. A successful scan fills the label field, keeps the returned
        // service code and validates at once.
        if (requestCode == 200 && resultCode == RESULT_OK) {
            mEditText_ot.setText(data.getStringExtra(KEY_OT));
            serviceCode = data.getStringExtra("key_servicecode");
            // load() blocks until the async queries have finished, so the duplicate and clean
            // checks in validateAll see loaded data.
            retiroCxps.load();
            retiroCxpsTotalGlobal.load();
            validateAll();
        }
    }

    @Override
    public void finishScanner(String barcode, String serviceCode) {
        // Same flow as a camera scan; the service code is stored first so insertOt can use it when
        // validateAll accepts the label.
        this.serviceCode = serviceCode;
        mEditText_ot.setText(barcode);
        validateAll();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // Also called with false when the user accepts offline mode. The badge shows ON only when
        // connected and not forced offline.
        this.isConnected = isConnected;
        Log.i(TAG, "onNetworkConnectionChanged: " + this.isConnected);
        mTextView_status_validation.setText((isConnected && !forceOffline) ? "ON" : "OFF");
        mTextView_status_validation.setBackgroundResource((isConnected && !forceOffline) ? R.color.button_background_color : R.color.route_non_georef_item);
    }
}
