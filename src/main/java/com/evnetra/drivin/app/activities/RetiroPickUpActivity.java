/*
 * Lets the user add pickup tracking codes (OT) to one order, typed, scanned by the camera activity
 * or received by barcode broadcast, and stores each accepted code in Realm as a RetiroCxp row with
 * type 8 and count 1. Each code passes through validateAll, which checks for blanks, for codes
 * already stored under any order and for length. It then goes to checkSheetisDuplicated, which
 * asks the server when online and otherwise inserts directly. Three asynchronous Realm queries,
 * created in onStart and watched by change listeners until onStop, feed the list, the pieces
 * counter and the global duplicate check. A connectivity receiver and the forceOffline flag pick
 * the online or offline path and drive the ON/OFF indicator.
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

import com.google.gson.JsonElement;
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

public class RetiroPickUpActivity extends AppCompatActivity implements View.OnClickListener, RetiroUnitarioAdapter.OnDeleteListener, YesNoDialogFragment.YesNoDialogListener, DataEditing.OnfinishScannerListener, ConnectivityReceiver.ConnectivityReceiverListener {
  /**
   * Extra key under which the scanner activity returns the scanned code; onActivityResult reads it
   * from the result Intent.
   */
  public static final String KEY_OT = "otot";
  private static final String TAG = RetiroOficinaActivity.class.getSimpleName();
  private Button mButton_scan;
  private Button mButton_deleteAll;
  private Button mButton_back;
  private TextView mTextView_totalRegisters;
  private ListView listView;
  /**
   * Only this order's rows with type 8, the ones shown in the list and removed by delete-all.
   */
  private RealmResults<RetiroCxp> retiroCxps;
  private RetiroUnitarioAdapter retiroUnitarioAdapter;
  private DataEditing dataEditing;
  private Realm realm;
  private Context mContext;
  private Orden mOrden;
  /**
   * All rows of this order of any type; their counts are summed for the counter.
   */
  private RealmResults<RetiroCxp> retiroCxpsTotal;
  /**
   * Every RetiroCxp row of every order, used so one code cannot be stored twice anywhere.
   */
  private RealmResults<RetiroCxp> retiroCxpsTotalGlobal;
  private ProgressDialog progressDialog;
  /**
   * Set only when the user accepts working offline after a network failure; nothing here sets it
   * back to false, so the rest of this activity's life skips the server check.
   */
  private boolean forceOffline = false;
  private EditText mEditText_ot;
  private Button mButton_add;
  /**
   * Expected piece total taken from the Intent and shown as the right side of the counter.
   */
  private String totalPieces;
  private TextView mTextView_status_validation;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_retiro_pick_up);
    // This activity owns the Realm instance and closes it in onDestroy; every query and
    // transaction below uses it.
    realm = Realm.getDefaultInstance();
    mContext = this;
    if (getIntent().getExtras() != null) {
      // mOrden must be present, since onStart filters every query by its id.
      mOrden = getIntent().getParcelableExtra("order");
      totalPieces = getIntent().getStringExtra("totalpieces");
      Log.i(TAG, "onCreate: " + mOrden.getTipo_visita());

    }
    bindViews();
    /*Toolbar*/
    Toolbar mToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(mToolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {

    @Override
    public void onChange(RealmResults<RetiroCxp> collection, OrderedCollectionChangeSet changeSet) {
      // Keeps the field pointing at the live results the adapter reads, then refreshes the list
      // and the counter after each insert or delete.
      RetiroPickUpActivity.this.retiroCxps = collection;
      RetiroPickUpActivity.this.retiroUnitarioAdapter.notifyDataSetChanged();
      showInfoPieces();
    }
  };


  // toolbar funcionalidad
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The toolbar up arrow closes the screen like the back button.
    if (id == android.R.id.home) {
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
    mTextView_status_validation = findViewById(R.id.mTextView_status_validation);
    mEditText_ot = findViewById(R.id.mEditText_ot);
    listView = findViewById(R.id.listView);

    mButton_deleteAll.setOnClickListener(this);
    mButton_back.setOnClickListener(this);
    // The add button and the Enter key both run the same validation as a scan.
    mButton_add.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        validateAll();
      }
    });

    mButton_scan.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(mContext, NewScannerActivity.class);
        intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_SIMPLE);
        // Request code 200 is matched in onActivityResult to pick up the scanned code.
        startActivityForResult(intent, 200);
      }
    });

    mEditText_ot.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down half of Enter is consumed, so the key-up event does not validate the
        // code a second time.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                (keyCode == KeyEvent.KEYCODE_ENTER)) {
          // Perform action on key press
          validateAll();
          return true;
        }
        return false;
      }
    });

  }

  /**
   * Rejects in a fixed order: blank input gives ot_missing, a code already stored in any order
   * gives ot_already_saved, and a length outside 9 to 12 gives the length warning. For example, 8
   * characters is refused, while 12 characters not yet stored goes on to checkSheetisDuplicated.
   */
  private void validateAll() {
    //Sacar los espacios
    if (!mEditText_ot.getText().toString().trim().equals("")) {
      //revisar que no exista en otros retiros
      if (!checkOtisDuplicated(DataEditing.trimLeadingZeros(mEditText_ot.getText().toString().trim()))) {

        // The duplicate check and the 9 to 12 length rule apply to the value returned by
        // trimLeadingZeros, and that value is the one validated and stored.
        String code = DataEditing.trimLeadingZeros(mEditText_ot.getText().toString().trim());
        // Bounds are inclusive: 9 and 12 pass, 13 fails.
        boolean validateSize = code.length() >= 9 && code.length() <= 12;
        if (validateSize) {
          checkSheetisDuplicated(code);
        } else {
          notifyDialog(getString(R.string.dialog_title_warning),
                  getString(R.string.code_must_9_12_digits),
                  "notify");
        }
      } else {
        notifyDialog(getString(R.string.dialog_title_warning),
                getString(R.string.ot_already_saved),
                "notify");
      }
    } else {
      notifyDialog(getString(R.string.dialog_title_warning),
              getString(R.string.ot_missing),
              "notify");
    }
  }

  /**
   * Online (isConnected and not forceOffline) the server is asked about the code, and only success
   * true stores it. Offline the code is stored with no server check. isConnected stays false until
   * the connectivity receiver reports, so a check before then takes the offline path.
   */
  private void checkSheetisDuplicated(final String codeValidate) {

    if (isConnected && !forceOffline) {
      //enableProgress
      progressDialog = new ProgressDialog(mContext);
      progressDialog.setMessage(getString(R.string.progress_processing)+"...");
      progressDialog.show();
      // Not cancelable, so the user cannot start another validation while the request is pending;
      // both callbacks dismiss it.
      progressDialog.setCancelable(false);
      // The second argument is always the string "3".
      Call<JsonObject> jsonObjectCall = ApiUtils.obtenerCliente(mContext, ApiUtils.OTSTATUS_TIME_OUT).getOtStatus(codeValidate, String.valueOf(3));

      jsonObjectCall.enqueue(new Callback<JsonObject>() {
        @Override
        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
          dismissDialog();
          // The response can arrive after the activity is destroyed, so no dialog is shown then.
          if (isDestroyed())
            return;
          if (response.isSuccessful()) {
            JsonElement asJsonObject1 = response.body();
            JsonObject asJsonObject = asJsonObject1.getAsJsonObject();
            boolean success = asJsonObject.get("success").getAsBoolean();
            if (success) {
              //Insert a Realm
              insertOt(codeValidate);
            } else {
              // When success is false, the server's own "detail" text explains the refusal.
              notifyDialog(getString(R.string.dialog_title_warning),
                      asJsonObject.get("detail").getAsString(), "sheet_duplicated");
            }
          } else {
            // A non-2xx reply shows only the status code, for example "Error 500".
            notifyDialog(getString(R.string.dialog_title_warning),
                    "Error " + response.code(), "sheet_duplicated");
          }
        }

        @Override
        public void onFailure(Call<JsonObject> call, Throwable t) {
          dismissDialog();
          t.printStackTrace();
          Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
          if (isDestroyed())
            return;
          // Retrofit reports network and timeout problems as IOException; only then is the user
          // offered to store the code offline. Any other throwable just shows a toast.
          if (t instanceof IOException) {

            getFragmentManager().beginTransaction().add(YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),
                    getString(R.string.connect_problem_validating_ot), new YesNoDialogFragment.YesNoDialogListener() {
              @Override
              public void onYesNoDialogPositiveClick(DialogFragment dialog) {
                // Switches the whole screen to offline mode, turns the indicator to OFF through
                // onNetworkConnectionChanged, then stores this pending code.
                forceOffline = true;
                onNetworkConnectionChanged(false);
                insertOt(codeValidate);
              }

            }), "offline").commitAllowingStateLoss();

          } else {
            Toast.makeText(mContext, "Conversion issue!", Toast.LENGTH_SHORT).show();
          }
        }
      });
    } else {
      //insert offline
      insertOt(codeValidate);
    }
  }

  /**
   * Guards against touching the dialog after destroy, since callbacks can outlive the activity.
   */
  private void dismissDialog() {
    if (isDestroyed())
      return;

    if (progressDialog != null && progressDialog.isShowing())
      progressDialog.dismiss();
  }

  /**
   * Runs a synchronous transaction on the UI thread, then clears the input. The async queries then
   * fire their listeners, which update the list and the counter.
   */
  private void insertOt(final String otToAdd) {
    //todas son unitarias
    realm.executeTransaction(new Realm.Transaction() {
      @Override
      public void execute(Realm realm) {

        RetiroCxp retiroCxpObj = realm.createObject(RetiroCxp.class);
        retiroCxpObj.setType_(8);
        retiroCxpObj.setOrder_id(mOrden.getId());
        retiroCxpObj.setCount(1);
        retiroCxpObj.setOt(otToAdd);
        realm.copyToRealm(retiroCxpObj);
      }
    });
    mEditText_ot.setText("");
  }

  /**
   * Compares against the trimmed code across all orders and skips rows with no OT. If the async
   * global query has not loaded yet, the loop sees no rows.
   */
  private boolean checkOtisDuplicated(String sheetCodeTov) {
    for (RetiroCxp retiroCxp : retiroCxpsTotalGlobal) {
      if (retiroCxp.getOt() != null)
        if (sheetCodeTov.equals(retiroCxp.getOt()))
          return true;
    }
    return false;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Queries are rebuilt on every start because onStop detached their listeners; results stay
    // empty until the first async load finishes.
    retiroCxps = realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId()).and().equalTo("type_", 8).findAllAsync();
    retiroCxpsTotal = realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId()).findAllAsync();
    retiroCxpsTotalGlobal = realm.where(RetiroCxp.class).findAllAsync();
    retiroUnitarioAdapter = new RetiroUnitarioAdapter(retiroCxps);
    listView.setAdapter(retiroUnitarioAdapter);
    retiroCxps.addChangeListener(callback);
    retiroCxpsTotal.addChangeListener(callback2);
    retiroCxpsTotalGlobal.addChangeListener(callbackGlobal);
    retiroUnitarioAdapter.setListener(this);
  }

  public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback2 = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {

    @Override
    public void onChange(RealmResults<RetiroCxp> collection, OrderedCollectionChangeSet changeSet) {
      // A change to any of this order's rows, not only type 8, refreshes the counter.
      RetiroPickUpActivity.this.retiroCxpsTotal = collection;
      showInfoPieces();
    }
  };

  public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callbackGlobal = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {

    @Override
    public void onChange(RealmResults<RetiroCxp> collection, OrderedCollectionChangeSet changeSet) {
      // Only swaps the reference, since the global set is read on demand by checkOtisDuplicated
      // and never displayed.
      RetiroPickUpActivity.this.retiroCxpsTotalGlobal = collection;
    }
  };

  @Override
  protected void onResume() {
    super.onResume();
    showInfoPieces();
    // The scanner and connectivity receivers are registered on resume and removed on pause, so
    // broadcasts are handled only while the screen is in front.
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
    retiroCxpsTotal.removeChangeListener(callback2);
    retiroCxpsTotalGlobal.removeChangeListener(callbackGlobal);
  }

  @Override
  protected void onDestroy() {
    if (progressDialog != null && progressDialog.isShowing())
      progressDialog.dismiss();
    super.onDestroy();
    // Closed after super.onDestroy, so nothing that runs during teardown uses a closed Realm.
    realm.close();
  }

  private void registerScanner() {
    if (dataEditing == null) {
      // Created once with this activity as listener; delivered codes arrive in finishScanner.
      dataEditing = new DataEditing(this, true);
    }
    registerReceiver(dataEditing, new IntentFilter("action.chilexpress.BARCODE_DATA"));
  }

  private void unregisterScanner() {
    if (dataEditing != null) {
      unregisterReceiver(dataEditing);
    }
  }


  private void showMessageDialog(String title, String message, String tag) {
    YesNoDialogFragment
            .newInstance(title, message, this)
            .show(getFragmentManager(), tag);
  }

  /**
   * commitAllowingStateLoss lets the dialog appear even after state is saved, where commit() would
   * throw an IllegalStateException.
   */
  private void notifyDialog(String title, String message, String tag) {
    if (isDestroyed())
      return;
    getFragmentManager().beginTransaction()
            .add(MessageDialogFragment.newInstance(title, message, null), tag)
            .commitAllowingStateLoss();
  }

  private void showInfoPieces() {
    // Shows the summed piece count against the expected total, for example "7/20" for seven unit
    // rows when totalPieces is "20".
    mTextView_totalRegisters.setText(String.format("%d/%s", obtainSize(), totalPieces));
  }

  private int obtainSize() {
    int size = 0;
    // Sums counts rather than rows, so one row with count 5 adds 5.
    for (RetiroCxp retiroCxp : retiroCxpsTotal) {
      size += retiroCxp.getCount();
    }
    return size;
  }

  @Override
  public void onYesNoDialogPositiveClick(DialogFragment dialog) {
    String tag = dialog.getTag();
    // Dialogs are told apart by their fragment tag; only "delete_all" acts here.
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

        // Deletes only this order's type 8 rows; rows of other types stay and still count.
        retiroCxps.deleteAllFromRealm();
      }
    });

  }

  @Override
  public void onDeleteClick(final int position) {

    // The position comes from the adapter, which reads retiroCxps, so it indexes the same results;
    // a null row is skipped.
    YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.sure_delete_all), new YesNoDialogFragment.YesNoDialogListener() {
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


  @Override
  public void onClick(View view) {
    int idView = view.getId();
    switch (idView) {
      case R.id.mButton_deleteAll:
        // Asks for confirmation only when there is something to delete.
        if (retiroCxps.size() > 0)
          showMessageDialog(getString(R.string.dialog_title_warning),
                  getString(R.string.sure_delete_all), "delete_all");
        break;

      case R.id.mButton_back:
        finish();
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 200 && resultCode == RESULT_OK) {
      // Null data is not expected here, since this branch runs only on RESULT_OK.
      String codex = data.getStringExtra(KEY_OT);
      mEditText_ot.setText(codex);
      // When returning from the scanner, onStart has already replaced this query with a fresh
      // async one. load() blocks until its rows are available, so the duplicate check sees every
      // stored code.
      retiroCxpsTotalGlobal.load();
      validateAll();
    }
  }

  @Override
  public void finishScanner(String code, String type) {
    mEditText_ot.setText(code);
    validateAll();
  }

  private boolean isConnected;
  private ConnectivityReceiver connectivityReceiver;

  private void registerConnectivityChanges() {
    if (connectivityReceiver == null) {
      connectivityReceiver = new ConnectivityReceiver(RetiroPickUpActivity.this);
    }
    registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  private void unregisterConnectivityChanges() {
    if (connectivityReceiver == null) return;
    unregisterReceiver(connectivityReceiver);
  }


  @Override
  public void onNetworkConnectionChanged(boolean isConnected) {
    // Logs the new state and updates the indicator, which shows ON only when connected and not
    // forced offline, even if the network comes back.
    this.isConnected = isConnected;
    Log.i(TAG, "onNetworkConnectionChanged: " + this.isConnected);
    mTextView_status_validation.setText(isConnected && !forceOffline ? "ON" : "OFF");
    mTextView_status_validation.setBackgroundResource(isConnected && !forceOffline ? R.color.button_background_color : R.color.route_non_georef_item);
  }
}
