/*
 * Records the pieces picked up for one order and closes the pickup once their sum matches a
 * declared total. Pieces are entered either as individually validated OT codes or as one typed
 * quantity. Entries are RetiroCxp rows in Realm tied to the order id. One RetiroFinalObject per
 * order holds the declared total, the closed flag and, on save, the entries themselves. OT codes
 * come from typing plus Enter, a scanner broadcast or a scanner activity result, and every route
 * goes through validateAll, which checks for local duplicates and then validates online unless the
 * screen is offline. Realm change listeners refresh the list, the counters and which input is
 * enabled.
 */
package com.evnetra.drivin.app.activities;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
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
import com.evnetra.drivin.app.realmObjects.RetiroFinalObject;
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

public class RegistroRetiroMochila extends AppCompatActivity implements
        RetiroUnitarioAdapter.OnDeleteListener,
        View.OnClickListener,
        YesNoDialogFragment.YesNoDialogListener,
        DataEditing.OnfinishScannerListener,
        ConnectivityReceiver.ConnectivityReceiverListener {

    private static final String TAG = RetiroPiezaEtiquetaActivity.class.getSimpleName();
    /**
     * Extra key under which the scanner activity returns the scanned OT code to onActivityResult.
     */
    public static final String KEY_OT = "otot";

    private Realm realm;
    private Context mContext;
    private EditText mEditText_ot, mEditText_mainTotal;
    private Button mButton_add, mButton_scan, mButton_deleteAll, mButton_save;
    private TextView mTextView_totalRegisters, mTextView_status_validation;
    private ImageButton mImageView_edit;
    private EditText mEditText_pieceNumber;
    /**
     * retiroCxps holds this order's entries of type 3 or 4 and drives the list and the counters.
     * retiroCxpsTotalGlobal holds every RetiroCxp of every order and is used only for the offline
     * duplicate check. Both are loaded asynchronously, so they can be empty until Realm delivers
     * the first result.
     */
    private RealmResults<RetiroCxp> retiroCxps, retiroCxpsTotalGlobal;
    private RetiroUnitarioAdapter retiroUnitarioAdapter;
    /**
     * Once set by the user's choice after a connection failure, this stays true for the life of
     * the activity, so later connectivity broadcasts cannot bring online validation back.
     */
    private boolean forceOffline = false;
    /**
     * Written only by onNetworkConnectionChanged and false until the connectivity receiver
     * reports, so OTs are inserted without online checks until then.
     */
    private boolean isConnected;
    /**
     * Service id delivered alongside a scanned code. It is cleared after each insert or rejection
     * so it never carries over to the next OT.
     */
    private String serviceCode;
    private ArrayList<CxpObject> serviceList;
    private ProgressDialog progressDialog;
    private Orden mOrden;
    private ConnectivityReceiver connectivityReceiver;
    private DataEditing dataEditing;
    private ListView listView;
    /**
     * Per-order summary record loaded or created in getInfoObject; every other method assumes it
     * is non-null.
     */
    private RetiroFinalObject object;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_retiro_mochila);
        mContext = this;
        realm = Realm.getDefaultInstance();
        // The "order" extra is effectively required: getInfoObject and onStart call mOrden.getId()
        // without a null check.
        if (getIntent().getExtras() != null) {
            mOrden = getIntent().getParcelableExtra("order");
            Log.i(TAG, "onCreate: " + mOrden.getTipo_visita());
        }
        bindViews();
        // This must run after bindViews, because restoring a stored total writes to views that
        // bindViews looks up.
        getInfoObject();
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Loads or creates the single RetiroFinalObject for this order, keyed by the order id. A
     * stored record with a nonzero total restores it and locks that field. A closed record also
     * disables every input, so a finished pickup opens read-only.
     */
    private void getInfoObject() {
        object = realm.where(RetiroFinalObject.class).equalTo("order_id", mOrden.getId()).findFirst();
        if (object == null) {
            // The record is created with the order id as its primary key, so each order gets at
            // most one RetiroFinalObject.
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    object = realm.createObject(RetiroFinalObject.class, mOrden.getId());
                    object.setCloseRegister(false);
                    realm.copyToRealmOrUpdate(object);
                }
            });
        } else if (object.getTotal_registers() != 0) {
            mEditText_mainTotal.setText(String.valueOf(object.getTotal_registers()));
            mEditText_mainTotal.setEnabled(false);
            if (object.isCloseRegister()) {
                setLayoutsEnable(false);
            } else {
                setLayoutsEnable(true);
            }
        }
    }

    /**
     * Toggles every control used to add, remove or save entries. The total field and the
     * piece-number field are left alone and are managed separately.
     */
    private void setLayoutsEnable(boolean bool) {
        mEditText_ot.setEnabled(bool);
        mImageView_edit.setEnabled(bool);
        mButton_add.setEnabled(bool);
        mButton_scan.setEnabled(bool);
        mButton_deleteAll.setEnabled(bool);
        mButton_save.setEnabled(bool);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Realm's between is inclusive, so this matches type 3 (one OT each) and type 4 (a typed
        // quantity) for this order only.
        retiroCxps = realm.where(RetiroCxp.class)
                .equalTo("order_id", mOrden.getId())
                .between("type_", 3, 4)
                .findAllAsync();
        retiroCxpsTotalGlobal = realm.where(RetiroCxp.class)
                .findAllAsync();
        // A new adapter and new listeners are built on every onStart. onStop removes the listeners
        // so they do not pile up across restarts.
        retiroUnitarioAdapter = new RetiroUnitarioAdapter(retiroCxps);
        listView.setAdapter(retiroUnitarioAdapter);
        retiroCxps.addChangeListener(callback);
        retiroCxpsTotalGlobal.addChangeListener(callbackGlobal);
        retiroUnitarioAdapter.setListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On first resume the async results may not have loaded yet, so this can show 0 until the
        // change listener runs showInfoPieces again.
        showInfoPieces();
        // Receivers are registered in onResume and unregistered in onPause, so scans and
        // connectivity updates arrive only while the screen is in the foreground.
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
        retiroCxps.removeChangeListener(callback);
        retiroCxpsTotalGlobal.removeChangeListener(callbackGlobal);
    }

    @Override
    protected void onDestroy() {
        // The progress dialog is dismissed before the window goes away. The Realm is closed last,
        // and the network callbacks check isDestroyed so they do not touch it afterwards.
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        super.onDestroy();
        realm.close();
    }

    private void registerConnectivityChanges() {
        // The same receiver instance is reused across resumes, so unregisterReceiver in onPause
        // removes exactly the object that was registered.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(this);
        }
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    private void unregisterConnectivityChanges() {
        if (connectivityReceiver == null) return;
        unregisterReceiver(connectivityReceiver);
    }

    private void registerScanner() {
        if (dataEditing == null) {
            // The scanner receiver reports through finishScanner on this activity, which fills in
            // the OT field and validates it.
            dataEditing = new DataEditing(this, true);
        }
        registerReceiver(dataEditing, new IntentFilter("action.chilexpress.BARCODE_DATA"));
    }

    private void unregisterScanner() {
        if (dataEditing != null) unregisterReceiver(dataEditing);
    }

    private void bindViews() {
        mButton_save = findViewById(R.id.mButton_save);
        mImageView_edit = findViewById(R.id.mImageView_edit);
        mEditText_mainTotal = findViewById(R.id.mEditText_mainTotal);
        mButton_add = findViewById(R.id.mButton_add);
        mButton_scan = findViewById(R.id.mButton_scan);
        mButton_deleteAll = findViewById(R.id.mButton_deleteAll);
        mTextView_totalRegisters = findViewById(R.id.mTextView_totalRegisters);
        mEditText_pieceNumber = findViewById(R.id.mEditText_pieceNumber);
        mEditText_ot = findViewById(R.id.mEditText_ot);
        mTextView_status_validation = findViewById(R.id.mTextView_status_validation);
        listView = findViewById(R.id.listView);

        mButton_deleteAll.setOnClickListener(this);
        mButton_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAll();
            }
        });
        // Pressing Enter in the OT field does the same as the add button.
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
        mButton_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, NewScannerActivity.class);
                intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_SIMPLE);
                // Request code 200 is matched in onActivityResult, which takes the scanned code
                // and service id from the result.
                startActivityForResult(intent, 200);
            }
        });
        mEditText_pieceNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Blank and "0" quantities are ignored, so pressing Enter does nothing and the
                    // key is not consumed.
                    if (!mEditText_pieceNumber.getText().toString().trim().equals("")
                            && !mEditText_pieceNumber.getText().toString().trim().equals("0")) {
                        mEditText_pieceNumber.clearFocus();
                        addManual();
                        return true;
                    }
                }
                return false;
            }
        });
        mEditText_pieceNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing a quantity while the order has no entries locks the OT field, so one
                // entry mode is chosen at a time. Clearing the quantity unlocks it.
                if (!s.toString().equals("")) {
                    if (retiroCxps.size() == 0) mEditText_ot.setEnabled(false);
                } else {
                    mEditText_ot.setEnabled(true);
                }
            }
        });
        mEditText_ot.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A non-empty OT locks the quantity field. Once the OT field is cleared, for
                // example by insertOt after a successful insert, checkBlockOptions decides again
                // from the current entries.
                if (!s.toString().equals("")) {
                    mEditText_pieceNumber.setEnabled(false);
                } else {
                    checkBlockOptions(retiroCxps);
                }
            }
        });
        mEditText_mainTotal.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    mEditText_mainTotal.clearFocus();
                    // Only a non-blank value other than "0" is accepted. It unlocks the add, scan
                    // and save controls, locks the total field and stores the value as the order's
                    // declared total.
                    if (mEditText_mainTotal.getText() != null
                            && !mEditText_mainTotal.getText().toString().trim().isEmpty()
                            && !mEditText_mainTotal.getText().toString().trim().equals("0")) {
                        setLayoutsEnable(true);
                        mEditText_mainTotal.setEnabled(false);
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                object.setTotal_registers(Integer.valueOf(mEditText_mainTotal.getText().toString().trim()));
                                realm.copyToRealmOrUpdate(object);
                            }
                        });
                    } else {
                        // An invalid total keeps every entry control disabled until a valid total
                        // is entered.
                        notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.total_quantity_cannot_empty), "Error_total");
                        setLayoutsEnable(false);
                    }
                    return true;
                }
                return false;
            }
        });
        mImageView_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the stored total for editing. The new value is saved only when Enter is
                // pressed in that field.
                mEditText_mainTotal.setEnabled(true);
                mEditText_mainTotal.requestFocus();
            }
        });
        mButton_save.setOnClickListener(this);
        tryGetServicesLocal();
    }

    private void tryGetServicesLocal() {
        // The service list from preferences is used only to map a scanned service id to its short
        // name in insertOt. If none is stored, serviceList stays null and entries are saved
        // without a service.
        ArrayList<CxpObject> cxpObjectServicios = new CxpObjectPreferences(this).getCxpObjectServicios();
        if (cxpObjectServicios != null) {
            serviceList = cxpObjectServicios;
        }
    }

    /**
     * The checks run in a fixed order: a closed pickup refuses changes, an empty OT is rejected,
     * an OT already stored under any order is rejected, a typed quantity must be cleared first,
     * and only then is the OT validated and inserted. Every rejection path also clears
     * serviceCode.
     */
    private void validateAll() {
        if (object.isCloseRegister()) {
            Toast.makeText(mContext, getString(R.string.impossible_modify_pickup), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mEditText_ot.getText().toString().trim().equals("")) {
            if (!checkOtisDuplicatedOffline(mEditText_ot.getText().toString().trim())) {
                // If a manual quantity exists, a confirmation tagged "delete_all" is shown; a
                // positive answer reaches onYesNoDialogPositiveClick, which deletes the entries.
                if (!checkShouldClean()) {
                    checkOtIsDuplicated(mEditText_ot.getText().toString().trim());
                } else {
                    serviceCode = null;
                    showMessageDialog(getString(R.string.dialog_title_warning), getString(R.string.clean_quantity_entered), "delete_all");
                }
            } else {
                serviceCode = null;
                notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.ot_already_saved), "notify");
            }
        } else {
            notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.missing_required_fields), "notify");
        }
    }

    private void dismissDialog() {
        if (isDestroyed()) return;
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

    }

    private void showInfoPieces() {
        // Both the counter and the quantity field show the sum of counts rather than the number of
        // rows.
        mTextView_totalRegisters.setText(String.format("%d", obtainSize()));
        mEditText_pieceNumber.setText(String.valueOf(obtainSize()));
    }

    /**
     * Sums the count of each entry of this order. For example, three OT entries give 1+1+1 = 3,
     * and one typed quantity of 12 gives 12.
     */
    private int obtainSize() {
        int total = 0;
        for (RetiroCxp retiroCxp : retiroCxps) {
            total += retiroCxp.getCount();
        }
        return total;
    }

    /**
     * Searches entries of all orders, so an OT used in any other pickup on the device is treated
     * as a duplicate.
     */
    private boolean checkOtisDuplicatedOffline(String otRetiro) {
        for (RetiroCxp retiroCxp : retiroCxpsTotalGlobal) {
            if (retiroCxp.getOt() != null && otRetiro.equals(retiroCxp.getOt())) {
                return true;
            }
        }
        return false;
    }

    private void checkOtIsDuplicated(final String ot) {
        // ValidarOtCxp.validar gates the format first; a code that fails it is neither sent nor
        // stored.
        if (ValidarOtCxp.validar(ot)) {
            // Offline, or after the user chose to continue offline, the OT is stored without
            // asking the server.
            if (!isConnected || forceOffline) {
                insertOt(ot);
            } else {
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setTitle("");
                progressDialog.setMessage(getString(R.string.progress_processing) + "...");
                progressDialog.show();
                // The dialog cannot be cancelled, so the user waits for the response or failure,
                // which both dismiss it.
                progressDialog.setCancelable(false);
                Call<JsonObject> call = ApiUtils.obtenerCliente(
                        mContext, ApiUtils.OTSTATUS_TIME_OUT).getOtStatus(ot, String.valueOf(1));
                call.enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        dismissDialog();
                        if (isDestroyed()) return;
                        // A response with no body shows the HTTP status and stores nothing.
                        if (response.body() != null) {
                            JsonElement element = response.body();
                            JsonObject jsonObject = element.getAsJsonObject();
                            // The server answer must carry a boolean "success"; on false its
                            // "detail" text is shown and nothing is stored.
                            if (jsonObject.get("success").getAsBoolean()) {
                                insertOt(ot);
                            } else {
                                notifyDialog(getString(R.string.dialog_title_warning),
                                        jsonObject.get("detail").getAsString(), "notify");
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
                        // On a connection problem, offer to continue without online validation
                        if (t instanceof IOException) {
                            YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment
                                    .newInstance(
                                            getString(R.string.dialog_title_warning),
                                            getString(R.string.connect_problem_validating_ot),
                                            new YesNoDialogFragment.YesNoDialogListener() {
                                                @Override
                                                public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                                                    // Choosing yes switches the whole screen to offline
                                                    // mode, shows OFF, and stores the pending OT without
                                                    // validation.
                                                    forceOffline = true;
                                                    onNetworkConnectionChanged(false);
                                                    insertOt(ot);
                                                }
                                            });
                            getFragmentManager().beginTransaction().add(yesNoDialogFragment, "offline").commitAllowingStateLoss();
                        }
                    }
                });
            }
        } else {
            serviceCode = null;
            notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.ot_not_valid), "notify");
        }
    }

    private void insertOt(final String ot) {

        Integer finalServiceCodeCxp = null;
        String finalServiceShortCxp = null;
        // The service id from the scanner is parsed and matched against the stored list by id. If
        // several entries match, the last one wins, and if none match, the entry is saved without
        // a service.
        if (serviceCode != null && serviceList != null) {
            for (CxpObject cxpObject : serviceList) {
                if (cxpObject.getId() == Integer.valueOf(serviceCode).intValue()) {
                    finalServiceCodeCxp = cxpObject.getId();
                    finalServiceShortCxp = cxpObject.getShort_name();
                }
            }
        }
        final Integer finalServiceCodeCxp1 = finalServiceCodeCxp;
        final String finalServiceShortCxp1 = finalServiceShortCxp;
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Each OT becomes its own type 3 row with count 1, so obtainSize grows by one per
                // OT.
                RetiroCxp retiroCxp = realm.createObject(RetiroCxp.class);
                retiroCxp.setType_(3);
                retiroCxp.setOrder_id(mOrden.getId());
                retiroCxp.setCount(1);
                retiroCxp.setOt(ot);
                if (finalServiceCodeCxp1 != null) retiroCxp.setServicio(finalServiceCodeCxp1);
                retiroCxp.setShort_servicio(finalServiceShortCxp1);
                realm.copyToRealm(retiroCxp);
            }
        });
        // Clearing the field fires its text watcher, which re-runs checkBlockOptions.
        mEditText_ot.setText("");
        serviceCode = null;
    }

    /**
     * Stores the typed quantity as one type 4 row. The write runs on a background thread, so the
     * list and counters update only when the change listener fires. Write errors are only printed.
     */
    private void addManual() {
        final String pieceCount = mEditText_pieceNumber.getText().toString();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RetiroCxp retiroCxp = realm.createObject(RetiroCxp.class);
                retiroCxp.setType_(4);
                retiroCxp.setOrder_id(mOrden.getId());
                // The text was already checked to be non-blank and not "0" by the Enter handler
                // that calls this.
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

    // A manually entered quantity (type 4) must be cleared before adding OTs
    private boolean checkShouldClean() {
        return retiroCxps.size() > 0 && retiroCxps.get(0).getType_() == 4;
    }

    private void showMessageDialog(String title, String description, String tag) {
        // The tag passed here is what onYesNoDialogPositiveClick switches on to choose the action.
        YesNoDialogFragment.newInstance(title, description, this).show(getFragmentManager(), tag);
    }

    private void notifyDialog(String title, String description, String tag) {
        // Dialogs are added with commitAllowingStateLoss so they can still be shown from network
        // callbacks after the activity state has been saved.
        if (isDestroyed()) return;
        getFragmentManager().beginTransaction()
                .add(MessageDialogFragment.newInstance(title, description, null), tag)
                .commitAllowingStateLoss();
    }

    @Override
    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
        final String tag = dialog.getTag();
        // Only the "delete_all" tag is acted on; the equals check inside the case decides, and
        // other tags do nothing.
        switch (tag.hashCode()) {
            case 1764909325:
                if (tag.equals("delete_all")) {
                    deleteAll();
                }
                break;
            default:
        }
    }

    private void deleteAll() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deletes only this order's type 3 and 4 entries, not entries of other orders.
                retiroCxps.deleteAllFromRealm();
            }
        });
    }

    /**
     * With no entries, both modes are open and the quantity field is cleared. With entries, the
     * quantity field is locked and the OT field is opened. Adding a further OT over a typed
     * quantity is still refused by validateAll.
     */
    private void checkBlockOptions(RealmResults<RetiroCxp> retiroCxps) {
        if (retiroCxps.size() == 0) {
            mEditText_pieceNumber.setEnabled(true);
            mEditText_pieceNumber.setText("");
        } else {
            mEditText_pieceNumber.setEnabled(false);
            mEditText_ot.setEnabled(true);
        }
    }

    /**
     * Runs whenever this order's entries change, including the first async load. It keeps the
     * adapter, the counters and the enabled inputs in step with the stored data.
     */
    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
        @Override
        public void onChange(RealmResults<RetiroCxp> realmResults, OrderedCollectionChangeSet changeSet) {
            retiroCxps = realmResults;
            retiroUnitarioAdapter.notifyDataSetChanged();
            showInfoPieces();
            checkBlockOptions(realmResults);
        }
    };

    /**
     * Keeps the global result current so checkOtisDuplicatedOffline sees entries added elsewhere.
     */
    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callbackGlobal = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
        @Override
        public void onChange(RealmResults<RetiroCxp> realmResults, OrderedCollectionChangeSet changeSet) {
            retiroCxpsTotalGlobal = realmResults;
        }
    };

    @Override
    public void onDeleteClick(final int position) {
        YesNoDialogFragment.newInstance(
                getString(R.string.dialog_title_warning),
                getString(R.string.sure_delete_all),
                new YesNoDialogFragment.YesNoDialogListener() {
                    @Override
                    public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                RetiroCxp retiroCxp = retiroCxps.get(position);
                                if (retiroCxp != null) retiroCxp.deleteFromRealm();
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
                // The delete-all confirmation is shown only when the order has entries.
                if (retiroCxps.size() > 0) {
                    showMessageDialog(getString(R.string.dialog_title_warning),
                            getString(R.string.sure_delete_all),
                            "delete_all");
                }
                break;
            case R.id.mButton_save:
                saveData();
                break;
        }
    }

    /**
     * Saving requires a declared total other than 0 that equals the sum of entry counts. For
     * example, a total of 5 with four OT entries (sum 4) is refused with a mismatch warning, while
     * five entries are accepted.
     */
    private void saveData() {
        if (!mEditText_mainTotal.getText().toString().trim().isEmpty()
                && Integer.valueOf(mEditText_mainTotal.getText().toString().trim()) != 0) {
            final int itemsReaded = obtainSize();
            final int total = Integer.valueOf(mEditText_mainTotal.getText().toString().trim());
            if (total == itemsReaded) {
                // This query is not filtered by type, so every entry of the order is attached to
                // the summary record.
                final RealmResults realmResults = realm.where(RetiroCxp.class)
                        .equalTo("order_id", mOrden.getId()).findAll();
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        object.getRetiroCxpList().addAll(realmResults);
                        // Marking the record closed makes getInfoObject open this order read-only
                        // next time and makes validateAll refuse further OTs.
                        object.setCloseRegister(true);
                        object.setTotal_registers(total);
                        realm.copyToRealmOrUpdate(object);
                    }
                });
                exitActivity();
            } else {
                notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.total_pieces_doesnot_match), "Error_total");
            }
        } else {
            notifyDialog(getString(R.string.dialog_title_warning),
                    getString(R.string.total_quantity_cannot_empty),
                    "Error_total");
        }
    }

    public void exitActivity() {
        Intent returnIntent = new Intent();
        // The caller receives RESULT_OK with an empty intent only after a successful save; leaving
        // through the home button returns no result.
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 200:
                if (resultCode == RESULT_OK) {
                    mEditText_ot.setText(data.getStringExtra(KEY_OT));
                    serviceCode = data.getStringExtra("key_servicecode");
                    // load() blocks until the async queries are ready, so the duplicate and clean
                    // checks in validateAll see the real entries rather than an empty list.
                    retiroCxps.load();
                    retiroCxpsTotalGlobal.load();
                    validateAll();
                }
                break;
        }
    }

    @Override
    public void finishScanner(String barCode, String serviceCode) {
        // The service id is stored before validation so insertOt can attach it to the new entry.
        this.serviceCode = serviceCode;
        mEditText_ot.setText(barCode);
        validateAll();
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        this.isConnected = isConnected;
        Log.i(TAG, "onNetworkConnectionChanged: " + this.isConnected);
        // The label shows ON only when connected and not forced offline, which matches the
        // condition checkOtIsDuplicated uses to go online.
        mTextView_status_validation.setText(this.isConnected && !forceOffline ? "ON" : "OFF");
        mTextView_status_validation.setBackgroundResource(this.isConnected && !forceOffline ?
                R.color.button_background_color : R.color.route_non_georef_item);
    }
}
