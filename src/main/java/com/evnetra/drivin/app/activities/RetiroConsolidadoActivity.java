/*
 * Records consolidated pickup entries for one order, each joining a tracking number (OT) with a
 * product, a service and a piece count, stored in Realm as type 6 rows. The OT can be typed and
 * confirmed with Enter, sent by the broadcast scanner or returned by the camera scanner, and every
 * path leads to validateAll. validateAll checks the form and rejects OTs already stored for any
 * order, then checkOtIsDuplicated asks the server when online before insertOt writes the row.
 * Realm queries opened in onStart keep the list and the piece counter current through change
 * listeners.
 */
package com.evnetra.drivin.app.activities;

import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.CxpBarCode.DataEditing;
import com.evnetra.drivin.app.CxpObject;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.adapters.RetiroUnitarioAdapter;
import com.evnetra.drivin.app.dialogs.AddGuideDialog;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.realmObjects.RetiroCxp;
import com.evnetra.drivin.app.receivers.ConnectivityReceiver;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.CxpObjectPreferences;
import com.evnetra.drivin.app.utils.ValidarOtCxp;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as its own listener for adapter delete clicks, yes/no confirmations, broadcast scan results
 * and connectivity changes, so those callbacks arrive as methods of this class.
 */
public class RetiroConsolidadoActivity extends AppCompatActivity implements RetiroUnitarioAdapter.OnDeleteListener,
        View.OnClickListener, YesNoDialogFragment.YesNoDialogListener, DataEditing.OnfinishScannerListener,
        ConnectivityReceiver.ConnectivityReceiverListener {

    private ListView listView;
    private Button mButton_add, mButton_scan, mButton_deleteAll, mButton_back, mButton_openGuide;
    private TextView mTextView_status_validation, mTextView_totalRegisters, mTextView_TCC, mTextView_razonSocial;
    private EditText mEditText_ot;
    private EditText mEditText_pieceNumber;
    private Spinner mSpinner_product, mSpinner_hedge, mSpinner_service;

    /**
     * Opened in onCreate and closed in onDestroy; every query, listener and transaction here runs
     * on this instance.
     */
    private Realm realm;
    /**
     * Index i in these lists is spinner position i + 1, because position 0 of each spinner holds
     * the "choose" placeholder.
     */
    private ArrayList<CxpObject> serviceList, productList;
    private RetiroUnitarioAdapter retiroUnitarioAdapter;
    /**
     * retiroCxps holds this order's type 6 rows shown in the list, retiroCxpsTotal holds all of
     * this order's rows for the counter, and retiroCxpsTotalGlobal holds every stored row for the
     * duplicate check and the guide dialog.
     */
    private RealmResults<RetiroCxp> retiroCxps, retiroCxpsTotal, retiroCxpsTotalGlobal;
    private DataEditing dataEditing;
    private Context mContext;
    /**
     * Expected piece total from the intent, shown as text after the slash in the counter.
     */
    private String totalPieces;
    private ProgressDialog progressDialog;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Set only by onNetworkConnectionChanged, so it stays false until the first connectivity
     * broadcast arrives.
     */
    private boolean isConnected;
    /**
     * Guides for the entry being built; the guide dialog replaces it, and insertOt clears it after
     * saving.
     */
    private RealmList<String> mGuideList = new RealmList<String>();

    /**
     * Extra key under which the camera scanner returns the scanned OT.
     */
    public static final String KEY_OT = "otot";
    public static final int REQUESTCODE_SCANNER = 200;
    private static final int REQUESTCODE_SCANNER_GUIDE = 201;
    private Orden mOrden;
    private boolean mIsAtacamaClient;
    private Address mAddress;

    /**
     * Becomes true only when the user accepts offline saving after a network failure; after that,
     * the server check is skipped for the rest of this activity.
     */
    private boolean forceOffline = false;

    private static final String TAG = RetiroConsolidadoActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retiro_consolidado);

        realm = Realm.getDefaultInstance();
        mContext = this;

        // The order, the expected total, the client flag and the address are read only when extras
        // are present.
        if (getIntent().getExtras() != null) {
            mOrden = getIntent().getParcelableExtra("order");
            totalPieces = getIntent().getStringExtra("totalpieces");
            mIsAtacamaClient = getIntent().getBooleanExtra("atacama.client", false);
            mAddress = getIntent().getParcelableExtra("address");
            Log.i(TAG, "onCreate: " + mOrden.getTipo_visita());
        }

        // The request is asynchronous, so its callback fills the spinners only after bindViews has
        // looked them up.
        mgetInfoCxp();
        bindViews();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // findAllAsync loads in the background, and the listeners added below fire once results
        // are ready. Type 6 matches the type insertOt writes.
        retiroCxps = realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId()).and().equalTo("type_", 6).findAllAsync();
        retiroCxpsTotal = realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId()).findAllAsync();
        retiroCxpsTotalGlobal = realm.where(RetiroCxp.class).findAllAsync();
        // The adapter wraps the live results, so deletes and inserts show after
        // notifyDataSetChanged without rebuilding it.
        retiroUnitarioAdapter = new RetiroUnitarioAdapter(retiroCxps);
        listView.setAdapter(retiroUnitarioAdapter);

        retiroCxps.addChangeListener(callback);
        retiroCxpsTotal.addChangeListener(callback2);
        retiroUnitarioAdapter.setListener(this);
        // Each listener is removed in onStop, and onStart runs new queries each time, so listeners
        // are never doubled.
        retiroCxpsTotalGlobal.addChangeListener(callbackGlobal);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This may run before the async totals finish loading; callback2 redraws the counter once
        // they do.
        showInfoPieces();
        // The broadcast scanner and connectivity receivers are registered only while the activity
        // is resumed, and onPause undoes both.
        registerScanner();
        registerConnectivityChanges();
    }

    /**
     * Shows stored pieces over expected pieces, for example 7 stored against a total of "10" gives
     * "7/10".
     */
    private void showInfoPieces() {
        String text = String.format("%d/%s", obtainSize(), totalPieces);

        mTextView_totalRegisters.setText(text);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterScanner();
        unregisterConnectivityChanges();
    }

    /**
     * Sums each row's piece count rather than counting rows. Rows with counts 3 and 4 give 7.
     */
    private int obtainSize() {
        int totalPiezas = 0;
        for (RetiroCxp objcxp : retiroCxpsTotal) {
            totalPiezas += objcxp.getCount();
        }

        return totalPiezas;
    }

    @Override
    protected void onStop() {
        super.onStop();
        retiroCxps.removeChangeListener(callback);
        retiroCxpsTotal.removeChangeListener(callback2);
        retiroCxpsTotalGlobal.removeChangeListener(callbackGlobal);
    }

    @Override
    protected void onDestroy() {
        // A progress dialog still showing when the activity is destroyed would leak its window, so
        // it is dismissed before super.onDestroy().
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
        realm.close();
    }

    private void registerScanner() {
        // The receiver is created once and reused across resume cycles and around the guide
        // dialog.
        if (dataEditing == null) {
            dataEditing = new DataEditing(this, true);
        }
        // Registration errors are printed and ignored, so the screen still works without broadcast
        // scans.
        try {
            registerReceiver(dataEditing, new IntentFilter("action.chilexpress.BARCODE_DATA"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering a receiver that is not registered throws, which happens when onPause follows
     * openGuideDialog. The exception is printed and ignored.
     */
    private void unregisterScanner() {
        if (dataEditing != null) {
            try {
                unregisterReceiver(dataEditing);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void bindViews() {

        mEditText_pieceNumber = findViewById(R.id.mEditText_pieceNumber);
        mEditText_ot = findViewById(R.id.mEditText_ot);
        mTextView_totalRegisters = findViewById(R.id.mTextView_totalRegisters);
        mButton_add = findViewById(R.id.mButton_add);
        mButton_scan = findViewById(R.id.mButton_scan);
        mButton_deleteAll = findViewById(R.id.mButton_deleteAll);
        mTextView_status_validation = findViewById(R.id.mTextView_status_validation);
        mButton_back = findViewById(R.id.mButton_back);
        mSpinner_product = findViewById(R.id.mSpinner_product);
        mSpinner_hedge = findViewById(R.id.mSpinner_hedge);
        mSpinner_service = findViewById(R.id.mSpinner_service);
        listView = findViewById(R.id.listView);
        mButton_openGuide = findViewById(R.id.mButton_openGuide);
        mTextView_TCC = findViewById(R.id.mTextView_TCC);
        mTextView_razonSocial = findViewById(R.id.mTextView_razonSocial);

        // mAddress is read only in this branch. The business name comes from the first order of
        // the address.
        if (mIsAtacamaClient) {
            mTextView_TCC.setText("TCC: " + (mAddress.getmTCCcode() != null ? mAddress.getmTCCcode() : getString(R.string.not_specified)));
            mTextView_razonSocial.setText(getString(R.string.business_name) + (mAddress.getOrders().get(0).getmTCCname() != null ? mAddress.getOrders().get(0).getmTCCname() : getString(R.string.not_specified)));
            mButton_openGuide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int countThis = 0;
                    try {
                        // An empty or non-numeric quantity shows a warning and does not open the
                        // guide dialog, because the dialog needs the expected guide count.
                        countThis = Integer.valueOf(mEditText_pieceNumber.getText().toString().trim());
                    } catch (Exception ex) {
                        notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.must_insert_quantity), "");
                        return;
                    }

                    openGuideDialog(countThis);
                }
            });
        } else {
            mTextView_TCC.setVisibility(View.GONE);
            mTextView_razonSocial.setVisibility(View.GONE);
            mButton_openGuide.setVisibility(View.GONE);
        }

        mButton_deleteAll.setOnClickListener(this);
        mButton_back.setOnClickListener(this);
        mButton_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAll();
            }
        });
        // Only the Enter key-down is consumed. Without mIsAtacamaClient it saves directly. With
        // it, Enter only warns when no guides exist, and saving is left to the add button.
        mEditText_ot.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
                    if (!mIsAtacamaClient) {
                        validateAll();
                    } else {
                        if (!verifyGuideField()) {
                            notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.must_scan_guides), "");
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // The result of the camera scanner arrives in onActivityResult under REQUESTCODE_SCANNER.
        mButton_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, NewScannerActivity.class);
                intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_SIMPLE);
                startActivityForResult(intent, REQUESTCODE_SCANNER);
            }
        });
    }

    /**
     * The dialog gets the current guides, every stored row and the expected count; its listener
     * takes over the returned list and updates the button label.
     */
    private void openGuideDialog(int countThis) {
        AddGuideDialog.newInstance(mGuideList, retiroCxpsTotalGlobal, countThis, new AddGuideDialog.OnRefreshedGuidListListener() {
            @Override
            public void onRefreshGuideList(RealmList<String> guidelist) {
                registerScanner();
                mGuideList = guidelist;
                actTextButtonGuide();
            }
        }).show(getFragmentManager(), "add_guide_dialog");
        // While the dialog is open, scans do not reach finishScanner and the OT field. The refresh
        // listener registers the scanner again.
        unregisterScanner();
    }

    private void actTextButtonGuide() {
        // The button label carries the current guide count, for example 3 guides after three are
        // added.
        mButton_openGuide.setText(String.format(getString(R.string.add_guides_number), mGuideList.size()));
    }

    /**
     * The checks run in order: both spinners chosen, OT present with guides, quantity non-empty
     * and not "0", guide count equal to quantity, and OT not stored locally. Each failure shows
     * one warning, and a row is written only later through checkOtIsDuplicated.
     */
    private void validateAll() {
        if (verifyRequiredFields()) {

            if (!mEditText_ot.getText().toString().trim().equals("") && verifyGuideField()) {

                if (!mEditText_pieceNumber.getText().toString().trim().equals("") && !mEditText_pieceNumber.getText().toString().trim().equals("0")) {

                    if (checkGuidesEqualsPieces()) {

                        // The local duplicate check, the remote check and the stored OT all use
                        // the value with leading zeros removed.
                        if (!checkOtisDuplicatedOffline(DataEditing.trimLeadingZeros(mEditText_ot.getText().toString().trim()))) {

                            checkOtIsDuplicated(DataEditing.trimLeadingZeros(mEditText_ot.getText().toString().trim()));
                        } else {
                            notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.ot_already_saved), "notify");
                        }
                    } else {
                        notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.quantity_pices_mustbe_same_guides), "notify");
                    }

                } else {
                    notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.missing_quantity_to_pickup), "notify");
                }
            } else {
                notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.missing_required_fields), "notify");
            }
        } else {
            notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.missing_required_fields), "notify");
        }
    }

    /**
     * With mIsAtacamaClient, 3 guides and quantity "3" pass while quantity "4" fails. Without it,
     * this always passes.
     */
    private boolean checkGuidesEqualsPieces() {
        if (mIsAtacamaClient) {
            if (mGuideList.size() == Integer.valueOf(mEditText_pieceNumber.getText().toString())) return true;
            else return false;
        }
        return true;
    }

    /**
     * Requires at least one guide only when mIsAtacamaClient is set.
     */
    private boolean verifyGuideField() {
        if (!mIsAtacamaClient) return true;
        else {
            if (mGuideList.size() > 0) return true;
            else return false;
        }
    }

    /**
     * Compares against every stored row of every order with exact string equality. Rows without an
     * OT are skipped.
     */
    private boolean checkOtisDuplicatedOffline(String s) {
        for (RetiroCxp otOfflineChecked : retiroCxpsTotalGlobal) {
            if (otOfflineChecked.getOt()==null) continue;
            if (s.equals(otOfflineChecked.getOt())) {
                return true;
            }
        }
        return false;
    }


    /**
     * A format check by ValidarOtCxp comes first. When online and not forced offline, the server
     * decides. Otherwise the row is saved with only the local duplicate check done.
     */
    private void checkOtIsDuplicated(final String s) {
        if (ValidarOtCxp.validar(s)) {
            if (isConnected && !forceOffline) {
                // The progress dialog cannot be cancelled, which blocks input until a response or
                // failure dismisses it.
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setTitle("");
                progressDialog.setMessage(getString(R.string.progress_processing) + "...");
                progressDialog.show();
                progressDialog.setCancelable(false);
                ApiUtils.obtenerCliente(mContext, ApiUtils.OTSTATUS_TIME_OUT).getOtStatus(s, String.valueOf(1)).enqueue(new Callback<JsonObject>() {
                    @Override
                    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                        // The dialog is dismissed before the destroyed check, and nothing else
                        // runs if the activity is gone.
                        dismissDialog();
                        if (isDestroyed()) return;
                        if (response.body() != null) {
                            JsonObject js = response.body().getAsJsonObject();

                            // A body with success false shows the server's detail text. A null
                            // body shows the HTTP status and stores nothing.
                            if (js.get("success").getAsBoolean()) {
                                insertOt(s);
                            } else {
                                notifyDialog(getString(R.string.dialog_title_warning), js.get("detail").getAsString(), "notify");
                            }
                        } else {
                            notifyDialog(getString(R.string.dialog_title_warning), response.code() + " " + response.message(), "notify");
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonObject> call, Throwable t) {
                        dismissDialog();
                        Log.e(TAG, "onFailure: " + t.getLocalizedMessage());

                        if (isDestroyed()) return;

                        // An IOException means the server could not be reached. The user may save
                        // offline, and only the "yes" choice writes the row.
                        if (t instanceof IOException) {
                            getFragmentManager().beginTransaction().add(YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.connect_problem_validating_ot), new YesNoDialogFragment.YesNoDialogListener() {
                                @Override
                                public void onYesNoDialogPositiveClick(DialogFragment frag) {
                                    // Setting forceOffline first makes the status indicator show
                                    // OFF. It also sets isConnected to false until the next
                                    // connectivity broadcast.
                                    forceOffline = true;
                                    onNetworkConnectionChanged(false);
                                    insertOt(s);
                                }
                            }), "offline").commitAllowingStateLoss();
                        } else {
                            // Other failures, such as an unparseable body, only show a toast and
                            // save nothing.
                            Toast.makeText(mContext, "Conversion issue!", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                insertOt(s);
            }
        } else

        {
            notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.ot_not_valid), "notify");
        }
    }

    /**
     * Writes one row in a single transaction, then clears the OT, the quantity and the guides so
     * the form is ready for the next entry.
     */
    private void insertOt(final String s) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RetiroCxp retiroCxp = realm.createObject(RetiroCxp.class);
                retiroCxp.setType_(6);
                retiroCxp.setOrder_id(mOrden.getId());
                // The selected position is shifted by one for the placeholder. Product position 2
                // maps to productList index 1.
                retiroCxp.setProducto(productList.get(mSpinner_product.getSelectedItemPosition() - 1).getId());
                retiroCxp.setServicio(serviceList.get(mSpinner_service.getSelectedItemPosition() - 1).getId());
                retiroCxp.setShort_servicio(serviceList.get(mSpinner_service.getSelectedItemPosition() - 1).getShort_name());
                retiroCxp.setCount(Integer.valueOf(mEditText_pieceNumber.getText().toString().trim()));
                retiroCxp.setOt(s);
                retiroCxp.setGuides(mGuideList);
                realm.copyToRealm(retiroCxp);
            }
        });
        mEditText_ot.setText("");
        mEditText_pieceNumber.setText("");
        mGuideList.clear();
        actTextButtonGuide();
    }

    /**
     * Fails while either catalog list is empty, which means neither the server nor the cache
     * provided one. Otherwise both spinners must be off placeholder position 0.
     */
    private Boolean verifyRequiredFields() {
        Boolean verify = false;

        if (!(productList.size() > 0 && serviceList.size() > 0)) return verify;

        if (mSpinner_product.getSelectedItemPosition() != 0 && mSpinner_service.getSelectedItemPosition() != 0)
            verify = true;

        return verify;
    }


    /**
     * Passes this activity as listener, so confirmation comes back through
     * onYesNoDialogPositiveClick and is routed by the tag whichID.
     */
    private void showMessageDialog(String title, String message, String whichID) {
        YesNoDialogFragment.newInstance(title, message, this).show(getFragmentManager(), whichID);
    }


    /**
     * Nothing is shown once the activity is destroyed. commitAllowingStateLoss avoids an exception
     * when a network callback arrives after the state is saved.
     */
    private void notifyDialog(String title, String message, String whichID) {
        if (isDestroyed()) return;
        getFragmentManager().beginTransaction()
                .add(MessageDialogFragment.newInstance(title, message, null), whichID)
                .commitAllowingStateLoss();
    }


    private void mgetInfoCxp() {
        // New empty lists are assigned right away so verifyRequiredFields can read their sizes
        // before any response arrives.
        productList = new ArrayList<CxpObject>();
        serviceList = new ArrayList<CxpObject>();
        final String token = SessionCache.getCache(mContext).getTokenDrivin();
        ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).getInfoCxp(token).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                if (response.body() != null) {
                    JsonObject js = response.body().getAsJsonObject();
                    JsonArray servicios = js.get("services").getAsJsonArray();
                    JsonArray productos = js.get("products").getAsJsonArray();

                    // Services carry id, name and short name; the short name is stored on each row
                    // by insertOt.
                    for (int i = 0; i < servicios.size(); i++) {
                        JsonObject jsonObject = servicios.get(i).getAsJsonObject();
                        CxpObject cxpObject = new CxpObject(jsonObject.get("id").getAsInt(), jsonObject.get("name").getAsString(), jsonObject.get("short").getAsString());
                        serviceList.add(cxpObject);
                    }
                    for (int j = 0; j < productos.size(); j++) {
                        JsonObject jsonObject1 = productos.get(j).getAsJsonObject();
                        CxpObject cxpObject1 = new CxpObject(jsonObject1.get("id").getAsInt(), jsonObject1.get("name").getAsString());
                        productList.add(cxpObject1);
                    }

                    mSpinner_product.setAdapter(getAdapterForSpinner(productList));
                    mSpinner_service.setAdapter(getAdapterForSpinner(serviceList));
                    setDefaultStatus();
                    // Lists saved here are what tryGetLocal reads when a later request fails.
                    saveLocal(productList, serviceList);
                } else {
                    // A null body is only logged. The cached lists are read only in onFailure.
                    Log.i(TAG, "onResponse: " + response.raw().message());
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                if (isDestroyed()) return;
                tryGetLocal();
            }
        });
    }

    /**
     * Applies only with mIsAtacamaClient. It selects and locks the first product named
     * "encomienda", ignoring case, and the first service whose name contains the fixed text. A
     * match at index 0 selects position 1.
     */
    private void setDefaultStatus() {
        if (mIsAtacamaClient) {
            for (int i = 0; i < productList.size(); i++) {
                if (productList.get(i).getName().equalsIgnoreCase("encomienda")) {
                    mSpinner_product.setSelection(i + 1);
                    mSpinner_product.setEnabled(false);
                    break;
                }
            }
            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).getName().contains("DHS")) {
                    mSpinner_service.setSelection(i + 1);
                    mSpinner_service.setEnabled(false);
                    break;
                }
            }
        }
    }

    /**
     * Replaces the lists only when both cached lists exist. Otherwise they stay empty, and
     * verifyRequiredFields keeps failing.
     */
    private void tryGetLocal() {
        CxpObjectPreferences cache = new CxpObjectPreferences(this);
        ArrayList<CxpObject> products = cache.getCxpObjectProductos();
        ArrayList<CxpObject> services = cache.getCxpObjectServicios();
        if (products != null && services != null) {
            productList = products;
            serviceList = services;
            mSpinner_product.setAdapter(getAdapterForSpinner(products));
            mSpinner_service.setAdapter(getAdapterForSpinner(services));
            setDefaultStatus();
        }
    }

    private void saveLocal(ArrayList<CxpObject> listP, ArrayList<CxpObject> listS) {
        CxpObjectPreferences cache = new CxpObjectPreferences(this);
        cache.setCxpObjectProductos(listP);
        cache.setCxpObjectServicios(listS);
    }

    private void dismissDialog() {
        // Skips a dialog that belongs to an activity already destroyed.
        if (isDestroyed()) return;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    /**
     * Puts the placeholder at position 0 and then the names in list order, which fixes the
     * position p to index p - 1 mapping used by insertOt and setDefaultStatus.
     */
    public ArrayAdapter<String> getAdapterForSpinner(ArrayList<CxpObject> array) {
        List<String> list = new ArrayList<String>();
        list.add(getString(R.string.choose));
        for (int i = 0; i < array.size(); i++) {
            list.add(array.get(i).getName());
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext, R.layout.simple_spinner_selected_item, list);
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown);
        return dataAdapter;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mButton_back:
                finish();
                break;
            case R.id.mButton_deleteAll:
                // The confirmation is shown only when rows are listed. Its tag "delete_all" routes
                // the answer to deleteAll.
                if (retiroCxps.size() > 0) {
                    showMessageDialog(getString(R.string.dialog_title_warning), getString(R.string.sure_delete_all), "delete_all");
                }
                break;
        }
    }

    /**
     * Deletes only this order's type 6 rows, the ones in the list. Other rows of the order still
     * count in the total.
     */
    private void deleteAll() {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                retiroCxps.deleteAllFromRealm();
            }
        });
    }

    /**
     * Routes by dialog tag. The hash case still checks the exact tag, so only a dialog tagged
     * "delete_all" triggers deleteAll, and any other tag does nothing.
     */
    @Override
    public void onYesNoDialogPositiveClick(DialogFragment fragment) {
        String whichID = fragment.getTag();
        int caseInt = -1;
        switch (whichID.hashCode()) {
            case 1764909325:
                if (whichID.equals("delete_all"))
                    caseInt = 0;
                break;
            default:
                caseInt = -1;
                break;
        }
        switch (caseInt) {
            case 0:
                deleteAll();
                break;
        }
    }

    /**
     * Uses its own listener, so the tag routing is bypassed. The row is looked up by position when
     * the user confirms, and a missing row is skipped.
     */
    @Override
    public void onDeleteClick(final int position) {
        YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.sure_delete_all), new YesNoDialogFragment.YesNoDialogListener() {
            @Override
            public void onYesNoDialogPositiveClick(DialogFragment fragment) {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        RetiroCxp retiroCxp = retiroCxps.get(position);
                        if (retiroCxp != null) {
                            retiroCxp.deleteFromRealm();
                        }
                    }
                });
            }
        }).show(getFragmentManager(), "delete_action");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results of the simple scan request are handled; other request codes and
        // cancels are ignored.
        if (requestCode == REQUESTCODE_SCANNER && resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "onActivityResult: " + data.getStringExtra(KEY_OT) );
            mEditText_ot.setText(data.getStringExtra(KEY_OT));
            if (!mIsAtacamaClient) {
                // load() finishes the async global query before validateAll, so the duplicate
                // check sees every stored row.
                retiroCxpsTotalGlobal.load();
                validateAll();
            } else {
                if (!verifyGuideField()) {
                    notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.must_scan_guides), "");
                }
            }
        }
    }

    /**
     * Broadcast scanner path; the scan type is ignored and the value handled as an OT.
     */
    @Override
    public void finishScanner(String value, String type) {
        setCodeOtField(value);
    }

    /**
     * Same branching as the Enter key: without mIsAtacamaClient it saves at once; with it, it only
     * warns when no guides exist.
     */
    private void setCodeOtField(String s) {
        mEditText_ot.setText(s);
        if (mIsAtacamaClient) {
            if (!verifyGuideField()) {
                notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.must_scan_guides), "");
            }
        } else {
            validateAll();
        }
    }

    /**
     * Checks the spinners, the OT, the quantity and guide presence together. It does not check the
     * guide count or duplicates.
     */
    private boolean checkAllFieldsFilled() {
        if (verifyRequiredFields() && !mEditText_ot.getText().toString().trim().equals("") && !mEditText_pieceNumber.getText().toString().trim().equals("") && !mEditText_pieceNumber.getText().toString().trim().equals("0") && verifyGuideField()) {
            return true;
        } else {
            return false;
        }
    }

    private void registerConnectivityChanges() {
        // The receiver is created once and registered again on every resume.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(this);
        }
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterConnectivityChanges() {
        if (connectivityReceiver == null) return;

        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        // The flag is stored even while forced offline. The indicator shows ON only when connected
        // and not forced offline.
        this.isConnected = isConnected;
        Log.i(TAG, "onNetworkConnectionChanged: " + this.isConnected);
        mTextView_status_validation.setText(isConnected && !forceOffline ? "ON" : "OFF");
        mTextView_status_validation.setBackgroundResource(isConnected && !forceOffline ? R.color.button_background_color : R.color.route_non_georef_item);
    }

    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
        @Override
        public void onChange(RealmResults<RetiroCxp> collection, OrderedCollectionChangeSet changeSet) {
            // When the change set is null, only the list is redrawn; the first count is drawn from
            // callback2 once the totals have loaded.
            if (changeSet == null) {
                retiroUnitarioAdapter.notifyDataSetChanged();
                return;
            }
            // Keeps the field pointing at the collection Realm delivered, which onDeleteClick and
            // deleteAll use.
            retiroCxps = collection;
            retiroUnitarioAdapter.notifyDataSetChanged();
            // The piece counter is also refreshed from callback2.
            showInfoPieces();
        }
    };

    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback2 = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
        @Override
        public void onChange(RealmResults<RetiroCxp> collection, OrderedCollectionChangeSet changeSet) {
            // Any change to this order's rows, of any type, redraws the counter with the new sum.
            retiroCxpsTotal = collection;
            showInfoPieces();
        }
    };

    public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callbackGlobal = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
        @Override
        public void onChange(RealmResults<RetiroCxp> collection, OrderedCollectionChangeSet changeSet) {
            // Keeps the reference current for the local duplicate check and the guide dialog.
            retiroCxpsTotalGlobal = collection;
        }
    };
}
