/*
 * Records piece pickups for one order in Realm, either as one row per OT code (type 1, count 1) or
 * as a manual quantity row (type 2), and keeps the form's inputs in step with which kind is
 * present. onCreate requests the product and service lists over Retrofit, falling back to the copy
 * saved in CxpObjectPreferences, and binds the views. onStart opens three async Realm queries
 * whose change listeners refresh the list, the "sum/expected" label and which input is enabled. A
 * code typed in, returned by NewScannerActivity or delivered by the scanner broadcast goes through
 * validateAll before an optional server check and insertion. The scanner and connectivity
 * receivers are registered in onResume and unregistered in onPause, and the Realm instance lives
 * from onCreate to onDestroy.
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
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.dialogs.YesNoDialogFragment;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.realmObjects.RetiroCxp;
import com.evnetra.drivin.app.receivers.ConnectivityReceiver;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.CxpObjectPreferences;
import com.evnetra.drivin.app.utils.ValidarOtCxp;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The YesNoDialogListener implemented here only acts on dialogs tagged "delete_all"; other
 * confirmations pass their own anonymous listeners.
 */
public class RetiroPiezaUnitariaActivity extends AppCompatActivity
		implements RetiroUnitarioAdapter.OnDeleteListener, View.OnClickListener, YesNoDialogFragment.YesNoDialogListener, DataEditing.OnfinishScannerListener, ConnectivityReceiver.ConnectivityReceiverListener {

	/**
	 * Request code for NewScannerActivity, matched in onActivityResult.
	 */
	public static final int REQUESTCODE_SCANNER = 200;
	/**
	 * Extra key under which the scanner screen returns the OT code read in onActivityResult.
	 */
	public static final String KEY_OT = "otot";
	public static final String KEY_SERVICECODE = "key_servicecode";
	private EditText mEditText_pieceNumber;
	private EditText mEditText_ot;
	private TextView mTextView_totalRegisters;
	private TextView mTextView_status_validation;
	private Button mButton_add;
	private Button mButton_deleteAll;
	private Button mButton_back;
	private Button mButton_scan;
	private Spinner mSpinner_product;
	private Spinner mSpinner_service;
	private ListView listView;
	private Context mContext;
	private Realm realm;
	private RetiroUnitarioAdapter retiroUnitarioAdapter;
	/**
	 * Rows of this order with type_ 1 or 2; this is what the list shows and what delete-all
	 * removes.
	 */
	private RealmResults<RetiroCxp> retiroCxps;
	/**
	 * Every row of this order whatever its type, summed by obtainSize for the progress label.
	 */
	private RealmResults<RetiroCxp> retiroCxpsTotal;
	/**
	 * Every RetiroCxp row of any order, scanned by checkOtisDuplicatedOffline so an OT code is
	 * accepted at most once across all orders.
	 */
	private RealmResults<RetiroCxp> retiroCxpsTotalGlobal;
	/**
	 * Spinner position p maps to index p - 1 in these lists, because getAdapterForSpinner puts a
	 * placeholder at position 0.
	 */
	private ArrayList<CxpObject> productList, serviceList;
	private ProgressDialog progressDialog;
	private Orden mOrden;
	private String totalPieces;
	private static final String TAG = RetiroPiezaUnitariaActivity.class.getSimpleName();
	private DataEditing dataEditing;
	private ConnectivityReceiver connectivityReceiver;
	/**
	 * Starts true, so before any connectivity report arrives, validation tries the server.
	 */
	private boolean isConnected = true;
	/**
	 * Set once the user agrees to continue without server validation; nothing in this class clears
	 * it, so it holds for the life of the activity.
	 */
	private boolean forceOffline = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_retiro_pieza_unitaria);

		// Every query and transaction here uses this instance; it is closed in onDestroy.
		realm = Realm.getDefaultInstance();
		mContext = this;
		// Called before bindViews, but its Retrofit callbacks arrive later on the main thread, so
		// the spinners are bound by the time they are filled.
		mgetInfoCxp();
		bindViews();


		if (getIntent().getExtras() != null) {
			// onStart queries by mOrden.getId(), so the activity expects to be started with the
			// "order" extra.
			mOrden = getIntent().getParcelableExtra("order");
			totalPieces = getIntent().getStringExtra("totalpieces");
			Log.i(TAG, "onCreate: "+mOrden.getTipo_visita());
		}
		/// the toolbar is being used like actionbar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onStart() {
		super.onStart();
		// Async queries read as empty until loaded; the change listeners below fire once results
		// arrive and after every later change.
		retiroCxps = realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId()).between("type_", 1, 2).findAllAsync();
		retiroCxpsTotal = realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId()).findAllAsync();
		retiroCxpsTotalGlobal = realm.where(RetiroCxp.class).findAllAsync();
		retiroUnitarioAdapter = new RetiroUnitarioAdapter(retiroCxps);
		listView.setAdapter(retiroUnitarioAdapter);
		// Listeners are added here and removed in onStop, so they only run while the activity is
		// started.
		retiroCxps.addChangeListener(callback);
		retiroCxpsTotal.addChangeListener(callback2);
		retiroCxpsTotalGlobal.addChangeListener(callbackGlobal);
		retiroUnitarioAdapter.setListener(this);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The async results may not be loaded yet at this point, in which case the label shows 0
		// until callback2 fires.
		showInfoPieces();
		registerScanner();
		registerConnectivityChanges();
	}


	private void registerConnectivityChanges() {
		if (connectivityReceiver == null){
			connectivityReceiver = new ConnectivityReceiver(this);
		}
		// Paired with unregisterConnectivityChanges in onPause so the receiver is never registered
		// twice.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}



	private void unregisterConnectivityChanges() {
		if (connectivityReceiver == null) return;
		unregisterReceiver(connectivityReceiver);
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


	private void registerScanner(){
		if (dataEditing == null){
			dataEditing = new DataEditing(this,true);
		}
		// Broadcasts from the hardware scanner arrive through DataEditing, which calls
		// finishScanner; registered only while resumed.
		registerReceiver(dataEditing,new IntentFilter("action.chilexpress.BARCODE_DATA"));
	}


	private void unregisterScanner(){
		if (dataEditing != null){
			unregisterReceiver(dataEditing);
		}
	}


	@Override
	protected void onDestroy() {
		// Dismissed directly, because dismissDialog does nothing once isDestroyed() is true, as it
		// already is here. The Realm is closed last, after nothing else touches it.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
		super.onDestroy();
		realm.close();
	}

	/**
	 * Only refreshes the reference so the global duplicate check iterates the latest results.
	 */
	public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callbackGlobal = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
		@Override
		public void onChange(RealmResults<RetiroCxp> results, OrderedCollectionChangeSet changeSet) {
			retiroCxpsTotalGlobal = results;
		}
	};

	/**
	 * Recomputes the "sum/expected" label whenever any row of this order changes, for example
	 * "3/10" after three type-1 rows with totalPieces "10".
	 */
	public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback2 = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
		@Override
		public void onChange(RealmResults<RetiroCxp> results, OrderedCollectionChangeSet changeSet) {
			retiroCxpsTotal = results;
			mTextView_totalRegisters.setText(String.format("%d/%s", obtainSize(), totalPieces));
		}
	};


	/**
	 * Runs after inserts and deletes of the shown rows: refreshes the list, the label and piece
	 * field, then re-decides which input may be edited.
	 */
	public OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>> callback = new OrderedRealmCollectionChangeListener<RealmResults<RetiroCxp>>() {
		@Override
		public void onChange(RealmResults<RetiroCxp> results, OrderedCollectionChangeSet changeSet) {
			retiroCxps = results;
			retiroUnitarioAdapter.notifyDataSetChanged();
			// showInfoPieces must run before checkBlockOptions: in mode 2 the latter clears the
			// piece field, and in mode 1 the former fills it with the sum.
			showInfoPieces(); //// solo actualiza la cantidad de piezas que lleva
			checkBlockOptions(results);
		}
	};



	/**
	 * Decides input modes: with no rows both are open; with only type-2 rows the quantity stays
	 * editable and OT entry is locked; once any type-1 row exists the quantity is locked and OT
	 * entry is open.
	 */
	private void checkBlockOptions(RealmResults<RetiroCxp> results) {
		if (results.size() == 0) {
			mEditText_pieceNumber.setEnabled(true);
			mEditText_pieceNumber.setText("");
		} else {
			if (checkMode2(results)) { ///mode 2
				mEditText_pieceNumber.setEnabled(true);
				mEditText_pieceNumber.setText("");
				mEditText_ot.setEnabled(false);
			} else {///mode 1
				mEditText_pieceNumber.setEnabled(false);
				mEditText_ot.setEnabled(true);
			}
		}
	}


	/**
	 * True when no row has type 1, which includes an empty result, so "mode 2" also covers the
	 * starting state.
	 */
	private boolean checkMode2(RealmResults<RetiroCxp> results) {
		for (RetiroCxp retiroCxp : results) {
			if (retiroCxp.getType_() == 1) {
				return false;
			}
		}
		return true;
	}


	private void bindViews() {
		mEditText_pieceNumber = findViewById(R.id.mEditText_pieceNumber);
		mEditText_ot = findViewById(R.id.mEditText_ot);
		mTextView_totalRegisters = findViewById(R.id.mTextView_totalRegisters);
		mTextView_status_validation = findViewById(R.id.mTextView_status_validation);
		mButton_add = findViewById(R.id.mButton_add);
		mButton_scan = findViewById(R.id.mButton_scan);
		mButton_deleteAll = findViewById(R.id.mButton_deleteAll);
		mButton_back = findViewById(R.id.mButton_back);
		mSpinner_product = findViewById(R.id.mSpinner_product);
		mSpinner_service = findViewById(R.id.mSpinner_service);
		listView = findViewById(R.id.listView);
		mButton_deleteAll.setOnClickListener(this);
		mButton_back.setOnClickListener(this);
		mButton_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validateAll();
			}
		});
		// Enter on the OT field validates and inserts, like the add button; the key event is
		// consumed so no newline is typed.
		mEditText_ot.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    validateAll();
                    return true;
                }
                return false;
            }
        });
		mButton_scan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,NewScannerActivity.class);
				intent.putExtra(NewScannerActivity.KEY_ACTION,NewScannerActivity.ACTION_SCAN_SIMPLE);
				startActivityForResult(intent, REQUESTCODE_SCANNER);
			}
		});
		mEditText_pieceNumber.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					mEditText_pieceNumber.clearFocus();
					// Empty and "0" are ignored, so a zero quantity never creates a row, and Enter
					// is then not consumed.
					if (!mEditText_pieceNumber.getText().toString().trim().equals("") && !mEditText_pieceNumber.getText().toString().trim().equals("0")){
						addManual();
						return true;
					}
				}
				return false;
			}
		});
		mEditText_pieceNumber.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (!s.toString().equals("")) {
					// Typing a quantity locks OT entry only while nothing is recorded yet, so the
					// first row decides the mode.
					if (retiroCxps.size() == 0) {
						mEditText_ot.setEnabled(false);
					}
				} else {
					mEditText_ot.setEnabled(true);
				}
			}
		});

		mEditText_ot.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Any OT text locks the quantity; clearing it restores the lock state from the
				// current rows instead of simply re-enabling.
				if (!s.toString().equals("")) {
					mEditText_pieceNumber.setEnabled(false);
				} else {
					checkBlockOptions(retiroCxps);
				}
			}
		});
	}

	/**
	 * Checks run in order: required spinners and a non-empty OT, then the OT against every stored
	 * row, then whether manual rows must be cleared first, and only then format and server
	 * validation.
	 */
	private void validateAll(){
		if (verifyRequiredFields() && !mEditText_ot.getText().toString().trim().equals("")){
			if (!checkOtisDuplicatedOffline(mEditText_ot.getText().toString().trim())) {
				// Mixing modes is refused: if the shown rows are manual, the user is asked to
				// delete them all, through the same "delete_all" tag as the delete button.
				if (!checkShouldClean()) {
					checkOtIsDuplicated(mEditText_ot.getText().toString().trim());
				} else {
					showMessageDialog(getString(R.string.dialog_title_warning), getString(R.string.clean_quantity_entered), "delete_all");
				}
			} else {
				notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.ot_already_saved), "notify");
			}
		} else {
			notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.missing_required_fields), "notify");
		}
	}


	/**
	 * Rows without an OT, such as manual type-2 rows, are skipped; the match is exact string
	 * equality on the trimmed input.
	 */
	private boolean checkOtisDuplicatedOffline(String ot){
		for (RetiroCxp retiroCxp:retiroCxpsTotalGlobal){
			if (retiroCxp.getOt() != null) {
				if (ot.equals(retiroCxp.getOt())){
					return true;
				}
			}
		}
		return false;
	}



	private void checkOtIsDuplicated(String ot) {
		// Format is checked locally first, so an invalid code never reaches the server and gets
		// the "not valid" message.
		if (ValidarOtCxp.validar(ot)) {
			if (isConnected && !forceOffline) {
				progressDialog = new ProgressDialog(mContext);
				progressDialog.setMessage(getString(R.string.progress_processing) + "...");
				progressDialog.show();
				// Not cancelable, so the user cannot leave the dialog while the request is in
				// flight; it is dismissed in both callbacks.
				progressDialog.setCancelable(false);
				// The server answers with a JSON object whose "success" flag decides insertion and
				// whose "detail" text is shown otherwise.
				ApiUtils.obtenerCliente(mContext, ApiUtils.OTSTATUS_TIME_OUT).getOtStatus(ot, String.valueOf(1)).enqueue(new retrofit2.Callback<JsonObject>() {
					@Override
					public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
						dismissDialog();
						// The callback can arrive after the activity is gone, so nothing else is
						// touched then.
						if (isDestroyed()) {
							return;
						}
						// With a null body the progress dialog is closed, nothing is inserted and
						// the HTTP status is shown.
						if (response.body() != null) {
							JsonObject root = response.body().getAsJsonObject();
							if (root.get("success").getAsBoolean()) {
								insertOt(ot);
							} else {
								notifyDialog(getString(R.string.dialog_title_warning), root.get("detail").getAsString(), "notify");
							}
						} else {
							notifyDialog(getString(R.string.dialog_title_warning), response.code() + " " + response.message(), "notify");
						}
					}

					@Override
					public void onFailure(Call<JsonObject> call, Throwable t) {
						dismissDialog();
						Log.e(TAG, "onFailure: " + t.getLocalizedMessage());
						if (isDestroyed()) {
							return;
						}
						// on a network problem, ask whether to continue without validation
						if (t instanceof IOException) {
								// Only IOException counts as a network problem; agreeing sets
								// forceOffline, switches the indicator to OFF and inserts without
								// the server check, and later codes also skip it.
								getFragmentManager().beginTransaction().add(YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning),
										getString(R.string.connect_problem_validating_ot),
										new YesNoDialogFragment.YesNoDialogListener() {
											@Override
											public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
												forceOffline = true;
												onNetworkConnectionChanged(false);
												insertOt(ot);
											}
										}), "offline").commitAllowingStateLoss();
						} else {
							// Any other failure type inserts nothing and only shows a short toast.
							Toast.makeText(mContext, "Conversion issue!", Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				// Offline or forced offline, the code is stored after the format check alone.
				insertOt(ot);
			}
		} else {
			notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.ot_not_valid), "notify");
		}
	}



	/**
	 * Synchronous transaction, so the change listener and the duplicate checks see the new row
	 * before the next code is processed.
	 */
	private void insertOt(final String ot) {
		realm.executeTransaction(new Realm.Transaction() {
			@Override
			public void execute(Realm realm) {
				RetiroCxp retiroCxp = realm.createObject(RetiroCxp.class);
				retiroCxp.setType_(1);
				retiroCxp.setOrder_id(mOrden.getId());
				// Subtracting 1 skips the placeholder at position 0; verifyRequiredFields already
				// rejected position 0, so the index is never negative.
				retiroCxp.setProducto(productList.get(mSpinner_product.getSelectedItemPosition() - 1).getId());
				retiroCxp.setServicio(serviceList.get(mSpinner_service.getSelectedItemPosition() - 1).getId());
				retiroCxp.setShort_servicio(serviceList.get(mSpinner_service.getSelectedItemPosition() - 1).getShort_name());
				retiroCxp.setCount(1);
				retiroCxp.setOt(ot);
				realm.copyToRealm(retiroCxp);
			}
		});
		// Clearing the field fires the OT TextWatcher, which restores the input locks from
		// checkBlockOptions.
		mEditText_ot.setText("");
	}



	private void showMessageDialog(String title, String message, String action) {
		// The tag passed as action is what onYesNoDialogPositiveClick switches on.
		YesNoDialogFragment.newInstance(title, message, this).show(getFragmentManager(), action);
	}



	/**
	 * Skipped once destroyed; commitAllowingStateLoss lets network and Realm callbacks show a
	 * message even after state has been saved.
	 */
	private void notifyDialog(String title, String message, String action) {
		if (isDestroyed()) {
			return;
		}
		getFragmentManager().beginTransaction().add(MessageDialogFragment.newInstance(title, message, null), action).commitAllowingStateLoss();
	}


	/**
	 * Looks only at the first shown row: a null OT there means the list holds manual rows, which
	 * must be cleared before scanning.
	 */
	private boolean checkShouldClean() {
		if (retiroCxps.size() > 0 && retiroCxps.get(0).getOt() == null) {
			return true;
		}
		return false;
	}



	/**
	 * Adds one type-2 row holding the typed quantity; only reached from the Enter key on the piece
	 * field.
	 */
	private void addManual() {
		if (verifyRequiredFields()) {
			// Widget values are read here on the main thread, because the async transaction body
			// runs on a background thread.
			final int productPosition = mSpinner_product.getSelectedItemPosition();
			final int servicePosition = mSpinner_service.getSelectedItemPosition();
			final String pieceCount = mEditText_pieceNumber.getText().toString();
			realm.executeTransactionAsync(new Realm.Transaction() {
				@Override
				public void execute(Realm realm) {
					RetiroCxp retiroCxp = realm.createObject(RetiroCxp.class);
					retiroCxp.setType_(2);
					retiroCxp.setOrder_id(mOrden.getId());
					retiroCxp.setProducto(productList.get(productPosition - 1).getId());
					retiroCxp.setServicio(serviceList.get(servicePosition - 1).getId());
					retiroCxp.setShort_servicio(serviceList.get(servicePosition - 1).getShort_name());
					// A non-numeric or too large quantity throws here; an error in an async
					// transaction is reported through onError instead of committing.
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
					notifyDialog(getString(R.string.dialog_title_warning), String.valueOf(error.getLocalizedMessage()), "notify");
				}
			});
		} else {
			notifyDialog(getString(R.string.dialog_title_warning), getString(R.string.missing_required_fields), "notify");
		}
	}



	/**
	 * False when either list is empty, so with no downloaded and no cached lists nothing can be
	 * added; otherwise both spinners must be past the placeholder.
	 */
	private Boolean verifyRequiredFields() {
		return productList.size() > 0 &&  serviceList.size() > 0 ? (mSpinner_product.getSelectedItemPosition() != 0 && mSpinner_service.getSelectedItemPosition() != 0) : false ;
	}



	/**
	 * Guarded by isDestroyed because network callbacks can arrive after the activity ends;
	 * onDestroy dismisses the dialog itself.
	 */
	private void dismissDialog() {
		if (isDestroyed()) {
			return;
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}



	/**
	 * Both lists start empty here, so required-field checks fail until the download or the cached
	 * copy fills them.
	 */
	private void mgetInfoCxp() {
		productList = new ArrayList<>();
		serviceList = new ArrayList<>();
		String token = SessionCache.getCache(mContext).getTokenDrivin();
		ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT).getInfoCxp(token).enqueue(new retrofit2.Callback<JsonObject>() {
			@Override
			public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
				// Each service entry needs "id", "name" and "short" and each product "id" and
				// "name"; a missing key makes Gson throw inside this callback.
				if (response.body() != null) {
					JsonObject root = response.body().getAsJsonObject();
					JsonArray services = root.get("services").getAsJsonArray();
					JsonArray products = root.get("products").getAsJsonArray();
					CxpObject cxpObject;
					for (int i = 0; i < services.size(); i++) {
						JsonObject o = services.get(i).getAsJsonObject();
						cxpObject = new CxpObject(o.get("id").getAsInt(), o.get("name").getAsString(), o.get("short").getAsString());
						serviceList.add(cxpObject);
					}
					for (int i = 0; i < products.size(); i++) {
						JsonObject o = products.get(i).getAsJsonObject();
						cxpObject = new CxpObject(o.get("id").getAsInt(), o.get("name").getAsString());
						productList.add(cxpObject);
					}
					mSpinner_product.setAdapter(getAdapterForSpinner(productList));
					mSpinner_service.setAdapter(getAdapterForSpinner(serviceList));
					// The fresh lists are cached so tryGetLocal can fill the spinners when a later
					// request fails or returns no body.
					saveLocal(productList,serviceList);
				} else {
					// A response without body, such as an HTTP error, falls back to the cached
					// lists like a network failure does.
					Log.i(TAG, "onResponse: " + response.raw().message());
					if (!isDestroyed()) {
						tryGetLocal();
					}
				}
			}

			@Override
			public void onFailure(Call<JsonObject> call, Throwable t) {
				if (isDestroyed()) {
					return;
				}
				tryGetLocal();
			}
		});
	}



	/**
	 * Both cached lists must exist; if either is null the spinners keep their previous adapters
	 * and the lists stay empty.
	 */
	private void tryGetLocal() {
		CxpObjectPreferences cxpObjectPreferences = new CxpObjectPreferences(this);
		ArrayList<CxpObject> Aproductos = cxpObjectPreferences.getCxpObjectProductos();
		ArrayList<CxpObject> Aservicios = cxpObjectPreferences.getCxpObjectServicios();
		if (Aproductos != null && Aservicios != null){
			productList = Aproductos;
			serviceList = Aservicios;
			mSpinner_product.setAdapter(getAdapterForSpinner(Aproductos));
			mSpinner_service.setAdapter(getAdapterForSpinner(Aservicios));
		}
	}



	private void saveLocal(ArrayList<CxpObject> productos,ArrayList<CxpObject> servicios){
		CxpObjectPreferences cxpObjectPreferences = new CxpObjectPreferences(this);
		cxpObjectPreferences.setCxpObjectProductos(productos);
		cxpObjectPreferences.setCxpObjectServicios(servicios);
	}

	public ArrayAdapter<String> getAdapterForSpinner(ArrayList<CxpObject> list) {
		ArrayList<String> listSpinner = new ArrayList<>();
		// The "choose" placeholder takes position 0, which is why every lookup uses position - 1
		// and why position 0 counts as not chosen.
		listSpinner.add(getString(R.string.choose));
		for (int i = 0; i < list.size(); i++) {
			listSpinner.add(list.get(i).getName());
		}
		ArrayAdapter<String> adapterProducto = new ArrayAdapter<>(mContext, R.layout.simple_spinner_selected_item, listSpinner);
		adapterProducto.setDropDownViewResource(R.layout.simple_spinner_dropdown);
		return adapterProducto;
	}



	/**
	 * In mode 1 the quantity field is disabled and only displays the running sum, for example 4
	 * after four scanned codes.
	 */
	private void showInfoPieces() {
		mTextView_totalRegisters.setText(String.format("%d/%s", obtainSize(), totalPieces));
		if (!checkMode2(retiroCxps)){// if is mode 1, we show the qty in the field
			mEditText_pieceNumber.setText(String.valueOf(obtainSize()));
		}
	}



	/**
	 * Sums count over all rows of this order; type-1 rows each add 1 and a type-2 row adds its
	 * typed quantity.
	 */
	private int obtainSize() {
		int total = 0;
		for (RetiroCxp retiroCxp : retiroCxpsTotal) {
			total = total + retiroCxp.getCount();
		}
		return total;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUESTCODE_SCANNER) {
			if (resultCode == RESULT_OK) {
				mEditText_ot.setText(data.getStringExtra(KEY_OT));
				// load() blocks until the async queries finish, so the mode and duplicate checks
				// in validateAll see current rows even if this runs before the listeners fired.
				retiroCxps.load();
				retiroCxpsTotalGlobal.load();
				validateAll();
			}
		}
	}

	/**
	 * The position indexes retiroCxps, the same results the adapter shows; the row is removed only
	 * after the user confirms.
	 */
	@Override
	public void onDeleteClick(int position) {
		YesNoDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.sure_delete_all), new YesNoDialogFragment.YesNoDialogListener() {
			@Override
			public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
				realm.executeTransaction(new Realm.Transaction() {
					@Override
					public void execute(Realm realm) {
						// A null object is skipped, so nothing is deleted when no row is returned
						// for the position.
						RetiroCxp object = retiroCxps.get(position);
						if (object != null) {
							object.deleteFromRealm();
						}
					}
				});
			}
		}).show(getFragmentManager(), "delete_action");
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.mButton_back:
				finish();
				break;
			case R.id.mButton_deleteAll: {
				// With no rows nothing happens; otherwise confirmation is asked and handled by
				// onYesNoDialogPositiveClick with the "delete_all" tag.
				if (retiroCxps.size() > 0) {
					showMessageDialog(getString(R.string.dialog_title_warning), getString(R.string.sure_delete_all), "delete_all");
				}
				break;
			}
		}
	}


	/**
	 * Removes only the shown type-1 and type-2 rows of this order, not other rows counted in
	 * retiroCxpsTotal.
	 */
	private void deleteAll() {
		realm.executeTransaction(realm -> retiroCxps.deleteAllFromRealm());
	}



	@Override
	public void onYesNoDialogPositiveClick(DialogFragment dialogFragment) {
		String tag = dialogFragment.getTag();
		switch (tag) {
			// Both the delete-all button and the mode-mixing prompt in validateAll reach this
			// case; other tags do nothing.
			case "delete_all": {
				deleteAll();
				break;
			}
		}
	}

	/**
	 * Called for hardware scanner broadcasts; only the ot value is used, and it goes through the
	 * same validation as typed input.
	 */
	@Override
	public void finishScanner(String ot, String data) {
        mEditText_ot.setText(ot);
        validateAll();
	}

	@Override
	public void onNetworkConnectionChanged(boolean isConnected) {
		this.isConnected = isConnected;
		Log.i(TAG, "onNetworkConnectionChanged: " + this.isConnected);
		// The indicator shows ON only when the device is connected and the user has not switched
		// to offline mode.
		mTextView_status_validation.setText((isConnected && !forceOffline) ? "ON" : "OFF");
		mTextView_status_validation.setBackgroundResource((isConnected && !forceOffline) ? R.color.button_background_color : R.color.route_non_georef_item);
	}
}
