/*
 * Records how many pieces were picked up for one order and closes that record once the counts
 * agree. The user types a total, opens category screens that store RetiroCxp rows in Realm, and
 * this screen shows the sum of each category's counts. onCreate opens a Realm, reads settings,
 * binds the views and reads the order and address from the intent, then loads or creates the
 * order's RetiroFinalObject. onResume recomputes the category sums every time the screen comes
 * back from a category screen. Saving needs a nonzero total, the scan rule in validateRule30 and
 * matching sums; it then attaches the order's RetiroCxp rows, marks the record closed and returns
 * RESULT_OK.
 */
package com.evnetra.drivin.app.activities;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.realmObjects.RetiroCxp;
import com.evnetra.drivin.app.realmObjects.RetiroFinalObject;
import com.evnetra.drivin.app.session.SessionCache;

import io.realm.Realm;
import io.realm.RealmResults;

public class RegistroRetiroActivity extends AppCompatActivity implements View.OnClickListener,
        MessageDialogFragment.MessageDialogListener {

    /**
     * Intent extra keys, used both to read the address here and to pass values on. KEY_TOTALPIECES
     * always carries the raw text of the total field, not a parsed number.
     */
    public static final String KEY_ATACAMA_CLIENT = "atacama.client";
    public static final String KEY_TOTALPIECES = "totalpieces";
    public static final String KEY_ADDRESS = "address";
    /**
     * Read from the "order" extra. Its id keys every Realm query in this class, so all later
     * methods rely on it having been set in onCreate.
     */
    private Orden mOrden;
    private ImageButton mButton_backArrow, mButton_backArrowRetiroOficina;
    private TextView mTextView_NumUnitaria, mTextView_NumEtiquetada, mTextView_NumAgrupada,
            mTextView_NumOficina;
    private EditText mEditText_mainTotal;
    private ImageButton mImageView_edit;
    private Button mButton_save;
    /**
     * The second agrupadas row holds the manifiesto and consolidado options, shown in place of
     * layout_piezas_agrupadas by onClick.
     */
    private View layout_piezas_agrupadas_2, layout_manifiesto, layout_consolidado;
    /**
     * layout_retiro_cxp_principal and layout_retiro_oficima swap visibility as a two-level menu,
     * in the same way as the two agrupadas rows.
     */
    private View layout_pieza_unitaria, layout_piezas_etiquetadas, layout_piezas_agrupadas,
            layout_retiro_cxp_principal, layout_retiro_pickup, layout_retiro_sucursal,
            layout_retiro_oficima;

    /**
     * True only when the address client type equals "atacama" ignoring case; stays false when the
     * intent has no extras.
     */
    private boolean mIsAtacamaClient;
    /**
     * Set only when both the settings flag and mIsAtacamaClient are true. When set, every category
     * except consolidado shows a not-allowed dialog instead of opening its screen.
     */
    private boolean mConsolidatedSetting;
    /**
     * Sums of the RetiroCxp count field per category, refreshed by findSizes in onResume and read
     * by saveData and validateRule30.
     */
    private int size_PiezaUnitaria, size_PiezaEtiquetada,
            size_PiezaAgrupada, size_PiezaRetiroOficina;
    private Address mAddress;
    /**
     * From settings; a value of 0 is replaced by 30 inside validateRule30.
     */
    private int scanning_threshold;

    private Realm realm;
    /**
     * The order's RetiroFinalObject: total_registers holds the stored total and closeRegister
     * tells whether saveData already completed.
     */
    private RetiroFinalObject object;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_retiro);

        // Opened before any query, since getInfoObject and the findSizes call in onResume both use
        // this instance; it is closed in onDestroy.
        realm = Realm.getDefaultInstance();

        AppSettings settings = SessionCache.getCache(this).getMenuSettings();
        scanning_threshold = settings.getCxp_scanning_threshold();
        // bindViews has to run before getInfoObject, which writes into the total field and buttons
        // it looks up; it also leaves the category rows disabled.
        bindViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mOrden = getIntent().getParcelableExtra("order");
            mAddress = getIntent().getParcelableExtra(KEY_ADDRESS);
            // The null check keeps a missing client type from failing equalsIgnoreCase; such an
            // address simply counts as not atacama.
            mIsAtacamaClient = mAddress.getmClientType() != null && mAddress.getmClientType().equalsIgnoreCase("atacama");
        }
        mConsolidatedSetting = settings.ismConsolidatedSetting() && mIsAtacamaClient;

        //Init if it is first time edit
        getInfoObject();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //Botón regresar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Get info object based on mOrden id, or create if it doesn't exist
     */
    private void getInfoObject() {
        object = realm.where(RetiroFinalObject.class).equalTo("order_id", mOrden.getId()).findFirst();
        // When an object exists but its total is 0, neither branch runs: the field stays editable
        // and the rows stay disabled as bindViews left them.
        if (object == null) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // Created with the order id as its key and closeRegister false, so a new
                    // record starts open for editing.
                    object = realm.createObject(RetiroFinalObject.class, mOrden.getId());
                    object.setCloseRegister(false);
                    realm.copyToRealmOrUpdate(object);
                }
            });
        } else if (object.getTotal_registers() != 0) {
            // An existing object with a nonzero total means a total was already stored, so the
            // field is shown and locked. Only the edit button can unlock it.
            mEditText_mainTotal.setText(String.valueOf(object.getTotal_registers()));
            mEditText_mainTotal.setEnabled(false);
            // A closed register also disables the edit and save buttons, so the total and
            // categories stay read-only and the pickups are not attached twice.
            if (object.isCloseRegister()) {
                mImageView_edit.setEnabled(false);
                mButton_save.setEnabled(false);
                setLayoutsEnable(false);
            } else {
                setLayoutsEnable(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start too, and again after each category screen returns, so the shown
        // counts include rows those screens added.
        findSizes();
    }

    private void bindViews() {
        mButton_save = (Button) findViewById(R.id.mButton_save);
        mImageView_edit = (ImageButton) findViewById(R.id.mImageView_edit);
        layout_pieza_unitaria = findViewById(R.id.layout_pieza_unitaria);
        layout_piezas_etiquetadas = findViewById(R.id.layout_piezas_etiquetadas);
        layout_piezas_agrupadas = findViewById(R.id.layout_piezas_agrupadas);

        layout_retiro_cxp_principal = findViewById(R.id.layout_retiro_cxp_principal);
        layout_retiro_oficima = findViewById(R.id.layout_retiro_oficima);
        layout_retiro_pickup = findViewById(R.id.layout_retiro_pickup);
        mButton_backArrowRetiroOficina = (ImageButton) findViewById(R.id.mButton_backArrowRetiroOficina);
        layout_retiro_sucursal = findViewById(R.id.layout_retiro_sucursal);

        mEditText_mainTotal = (EditText) findViewById(R.id.mEditText_mainTotal);
        mButton_backArrow = (ImageButton) findViewById(R.id.mButton_backArrow);
        layout_piezas_agrupadas_2 = findViewById(R.id.layout_piezas_agrupadas_2);

        layout_manifiesto = findViewById(R.id.layout_manifiestoSinEti);
        layout_consolidado = findViewById(R.id.layout_consolidado);

        mTextView_NumUnitaria = (TextView) findViewById(R.id.mTextView_NumUnitaria);
        mTextView_NumEtiquetada = (TextView) findViewById(R.id.mTextView_NumEtiquetada);
        mTextView_NumAgrupada = (TextView) findViewById(R.id.mTextView_NumAgrupada);
        mTextView_NumOficina = (TextView) findViewById(R.id.mTextView_NumOficina);


        // Rows stay disabled until a valid total is entered with Enter or getInfoObject finds a
        // stored one.
        setLayoutsEnable(false);

        layout_pieza_unitaria.setOnClickListener(this);
        layout_piezas_etiquetadas.setOnClickListener(this);
        layout_piezas_agrupadas.setOnClickListener(this);
        mButton_backArrow.setOnClickListener(this);

        layout_manifiesto.setOnClickListener(this);
        layout_consolidado.setOnClickListener(this);

        layout_retiro_cxp_principal.setOnClickListener(this);
        layout_retiro_pickup.setOnClickListener(this);
        layout_retiro_sucursal.setOnClickListener(this);
        mButton_backArrowRetiroOficina.setOnClickListener(this);




        // The Enter key is the only place where a typed total is stored, unlocking the category
        // rows and locking the field.
        mEditText_mainTotal.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    mEditText_mainTotal.clearFocus();
                    // A null, blank or exactly "0" text shows the warning and keeps the rows
                    // disabled; nothing is written to Realm in that case.
                    if (mEditText_mainTotal.getText() == null ||
                            mEditText_mainTotal.getText().toString().trim().equals("") ||
                            mEditText_mainTotal.getText().toString().trim().equals("0")) {

                        showMessageDialog(getString(R.string.dialog_title_warning),
                                getString(R.string.total_quantity_cannot_empty), "Error_total");
                        setLayoutsEnable(false);
                    } else {
                        // Enables the rows, locks the field, then persists the parsed trimmed text
                        // as total_registers in a transaction.
                        setLayoutsEnable(true);
                        mEditText_mainTotal.setEnabled(false);
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                object.setTotal_registers(Integer.valueOf(mEditText_mainTotal.getText().toString().trim()));
                                realm.copyToRealmOrUpdate(object);
                            }
                        });
                    }
                    // Returning true consumes the Enter press so the EditText skips its default
                    // handling; other keys return false and are handled normally.
                    return true;
                }
                return false;
            }
        });
        mImageView_edit.setOnClickListener(this);
        mButton_save.setOnClickListener(this);
    }

    /**
     * Touches only these four rows; manifiesto, consolidado, pickup, sucursal and the back arrows
     * are never disabled here.
     */
    private void setLayoutsEnable(boolean b) {
        layout_pieza_unitaria.setEnabled(b);
        layout_piezas_etiquetadas.setEnabled(b);
        layout_piezas_agrupadas.setEnabled(b);
        layout_retiro_cxp_principal.setEnabled(b);
    }

    private void findSizes() {
        // Each sum counts pieces, not rows. Example: two type_ 1 rows with counts 3 and 4 and one
        // type_ 2 row with count 2 give a unitaria total of 9.
        size_PiezaUnitaria = obtainSize(getRetiroPiezaUnitariaList());
        size_PiezaEtiquetada = obtainSize(getRetiroPiezaEtiquetadaList());
        // Agrupada adds type_ 5 and type_ 6; the oficina figure adds type_ 7 and type_ 8.
        size_PiezaAgrupada = obtainSize(getRetiroPiezaAgrupadaManifiestoList()) +
                obtainSize(getRetiroPiezaAgrupadaConsolidadaList());
        size_PiezaRetiroOficina = obtainSize(getRetiroPiezaOficinaList())
                + obtainSize(getRetiroPickUp());

        mTextView_NumUnitaria.setText(String.valueOf(size_PiezaUnitaria));
        mTextView_NumEtiquetada.setText(String.valueOf(size_PiezaEtiquetada));
        mTextView_NumAgrupada.setText(String.valueOf(size_PiezaAgrupada));
        mTextView_NumOficina.setText(String.valueOf(size_PiezaRetiroOficina));
    }

    private RealmResults<RetiroCxp> getRetiroPiezaUnitariaList() {
        // Realm's between is inclusive, so this matches type_ 1 and 2; the etiquetada query below
        // matches 3 and 4.
        return realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId())
                .between("type_", 1, 2).findAll();
    }

    public RealmResults<RetiroCxp> getRetiroPiezaEtiquetadaList() {
        return realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId())
                .between("type_", 3, 4).findAll();
    }

    public RealmResults<RetiroCxp> getRetiroPiezaAgrupadaManifiestoList() {
        return realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId())
                .and().equalTo("type_", 5).findAll();
    }
    public RealmResults<RetiroCxp> getRetiroPiezaAgrupadaConsolidadaList() {
        return realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId())
                .and().equalTo("type_", 6).findAll();
    }
    public RealmResults<RetiroCxp> getRetiroPiezaOficinaList() {
        return realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId())
                .and().equalTo("type_", 7).findAll();
    }
    public RealmResults<RetiroCxp> getRetiroPickUp() {
        return realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId())
                .and().equalTo("type_", 8).findAll();
    }

    /**
     * Only the type_ 1 part of the unitaria category; used by validateRule30 with the type_ 3
     * query below.
     */
    private RealmResults<RetiroCxp> getRetiroPiezaUnitariaListPinchadas() {
        return realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId())
                .and().equalTo("type_", 1).findAll();
    }

    public RealmResults<RetiroCxp> getRetiroPiezaEtiquetadaListPinchadas() {
        return realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId())
                .and().equalTo("type_", 3).findAll();
    }

    /**
     * An empty result gives 0.
     */
    private int obtainSize(RealmResults<RetiroCxp> objects) {
        int size = 0;
        for (RetiroCxp object : objects) {
            size += object.getCount();
        }
        return size;
    }

    @Override
    public void onClick(View v) {

        // Category launches pass the current total text and the order; a guarded category returns
        // early when mConsolidatedSetting is set.
        switch (v.getId()) {
            case R.id.layout_piezas_agrupadas:
                layout_piezas_agrupadas.setVisibility(View.GONE);
                layout_piezas_agrupadas_2.setVisibility(View.VISIBLE);
                break;
            case R.id.mImageView_edit:
                // Unlocks the total field only; the new value is stored once Enter is pressed
                // again.
                mEditText_mainTotal.setEnabled(true);
                mEditText_mainTotal.requestFocus();
                break;
            case R.id.mButton_backArrow:
                layout_piezas_agrupadas.setVisibility(View.VISIBLE);
                layout_piezas_agrupadas_2.setVisibility(View.GONE);
                break;
            case R.id.mButton_backArrowRetiroOficina:
                layout_retiro_cxp_principal.setVisibility(View.VISIBLE);
                layout_retiro_oficima.setVisibility(View.GONE);
                break;
            case R.id.layout_manifiestoSinEti:
                // Same not-allowed guard as the unitaria, etiquetada, pickup and sucursal cases.
                if (mConsolidatedSetting) {
                    showMessageDialog(getString(R.string.dialog_title_warning),
                            getString(R.string.not_allowed), "consolidado_error");
                    return;
                }
                Intent intent_manifiesto_sin_etiqueta = new Intent(RegistroRetiroActivity.this, RetiroManifiestoSinEtiActivity.class);
                intent_manifiesto_sin_etiqueta.putExtra(KEY_TOTALPIECES, mEditText_mainTotal.getText().toString());
                intent_manifiesto_sin_etiqueta.putExtra("order", (Parcelable) mOrden);
                startActivity(intent_manifiesto_sin_etiqueta);
                break;
            case R.id.layout_pieza_unitaria:
                if (mConsolidatedSetting) {
                    showMessageDialog(getString(R.string.dialog_title_warning),
                            getString(R.string.not_allowed), "consolidado_error");
                    return;
                }
                Intent intent_unitaria = new Intent(RegistroRetiroActivity.this, RetiroPiezaUnitariaActivity.class);
                intent_unitaria.putExtra(KEY_TOTALPIECES, mEditText_mainTotal.getText().toString());
                intent_unitaria.putExtra("order", (Parcelable) mOrden);
                startActivity(intent_unitaria);
                break;
            case R.id.layout_piezas_etiquetadas:
                if (mConsolidatedSetting) {
                    showMessageDialog(getString(R.string.dialog_title_warning),
                            getString(R.string.not_allowed), "consolidado_error");
                    return;
                }

                Intent intent_etiquetada = new Intent(RegistroRetiroActivity.this, RetiroPiezaEtiquetaActivity.class);
                intent_etiquetada.putExtra(KEY_TOTALPIECES, mEditText_mainTotal.getText().toString());
                intent_etiquetada.putExtra("order", (Parcelable) mOrden);
                startActivity(intent_etiquetada);
                break;
            // Consolidado has no guard and is the only screen that also receives the client flag
            // and the address.
            case R.id.layout_consolidado:
                Intent intent_consolidado = new Intent(RegistroRetiroActivity.this, RetiroConsolidadoActivity.class);
                intent_consolidado.putExtra(KEY_ATACAMA_CLIENT, mIsAtacamaClient);
                intent_consolidado.putExtra(KEY_TOTALPIECES, mEditText_mainTotal.getText().toString());
                intent_consolidado.putExtra(KEY_ADDRESS, (Parcelable) mAddress);
                intent_consolidado.putExtra("order", (Parcelable) mOrden);
                startActivity(intent_consolidado);
                break;

            case R.id.layout_retiro_cxp_principal:
                // Opens the oficina submenu that holds the pickup and sucursal options.
                layout_retiro_cxp_principal.setVisibility(View.GONE);
                layout_retiro_oficima.setVisibility(View.VISIBLE);
                break;
            case R.id.layout_retiro_pickup:
                if (mConsolidatedSetting) {
                    showMessageDialog(getString(R.string.dialog_title_warning),
                            getString(R.string.not_allowed), "consolidado_error");
                    return;
                }

                Intent intent_pickup = new Intent(RegistroRetiroActivity.this, RetiroPickUpActivity.class);
                intent_pickup.putExtra(KEY_TOTALPIECES, mEditText_mainTotal.getText().toString());
                intent_pickup.putExtra("order", (Parcelable) mOrden);
                startActivity(intent_pickup);
                break;
            case R.id.layout_retiro_sucursal:
                if (mConsolidatedSetting) {
                    showMessageDialog(getString(R.string.dialog_title_warning),
                            getString(R.string.not_allowed), "consolidado_error");
                    return;
                }

                Intent intent_oficina = new Intent(RegistroRetiroActivity.this, RetiroOficinaActivity.class);
                intent_oficina.putExtra(KEY_TOTALPIECES, mEditText_mainTotal.getText().toString());
                intent_oficina.putExtra("order", (Parcelable) mOrden);
                startActivity(intent_oficina);
                break;
            case R.id.mButton_save:
                saveData();
                break;
        }
    }

    private void saveData() {
        // Checks the field's current text rather than the stored total_registers.
        if (mEditText_mainTotal.getText().toString().trim().equals("0") ||
                mEditText_mainTotal.getText().toString().trim().equals("")) {
            showMessageDialog(getString(R.string.dialog_title_warning),
                    getString(R.string.total_quantity_cannot_empty), "Error_total");
        } else {
            if (validateRule30()) {
                // Example: unitaria 10, etiquetada 5, agrupada 3 and oficina 2 give 20, which must
                // equal the entered total of 20 exactly.
                final int totalPiezas = size_PiezaAgrupada + size_PiezaUnitaria + size_PiezaEtiquetada + size_PiezaRetiroOficina;
                final int totalPiezasIngresadas = Integer.valueOf(mEditText_mainTotal.getText().toString().trim());
                if (totalPiezasIngresadas == totalPiezas) {
                    // Takes every RetiroCxp row of this order regardless of type; adding them and
                    // setting closeRegister happen in one transaction.
                    final RealmResults<RetiroCxp> retiroCxps = realm.where(RetiroCxp.class).equalTo("order_id", mOrden.getId()).findAll();
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            object.getRetiroCxpList().addAll(retiroCxps);
                            object.setCloseRegister(true);
                            realm.copyToRealmOrUpdate(object);
                        }
                    });
                    // Reached only after a successful save; each failure path instead shows a
                    // dialog and stays on screen.
                    exitActivity();
                } else {
                    showMessageDialog(getString(R.string.dialog_title_warning),
                            getString(R.string.total_pieces_doesnot_match), "Error_total");
                }
            } else {
                showMessageDialog(getString(R.string.dialog_title_warning),
                        getString(R.string.must_scan_all), "Error_30");
            }
        }
    }

    /**
     * Requires that, at or below the threshold, every unitaria and etiquetada piece belongs to
     * type_ 1 or type_ 3.
     */
    private boolean validateRule30() {
        int sizeUnitaria_30;
        int sizeEtiquetada_30;
        // Writes 30 into the field, so later calls see 30 without repeating this branch.
        if (scanning_threshold == 0) {
            scanning_threshold = 30;
        }
        Log.i("TAG", "validateRule30: " + scanning_threshold);
        // Example: threshold 30, unitaria 10 and etiquetada 15 give 25 ≤ 30, so the type_ 1 and
        // type_ 3 counts must add up to 25; with a sum of 40, the check is skipped.
        if (size_PiezaUnitaria + size_PiezaEtiquetada <= scanning_threshold) {
            sizeUnitaria_30 = obtainSize(getRetiroPiezaUnitariaListPinchadas());
            sizeEtiquetada_30 = obtainSize(getRetiroPiezaEtiquetadaListPinchadas());
            return (sizeUnitaria_30 + sizeEtiquetada_30) == (size_PiezaUnitaria + size_PiezaEtiquetada);
        }

        // Above the threshold the rule passes without looking at subtypes.
        return true;
    }

    public void exitActivity() {
        Intent returnIntent = new Intent();
        // The result intent carries no extras; only RESULT_OK tells the caller the register was
        // closed.
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void showMessageDialog(String title, String message, String TAG) {
        // TAG becomes the fragment tag that onDialogPositiveClick reads back to tell the dialogs
        // apart.
        DialogFragment dialog = MessageDialogFragment.newInstance(title, message, this);
        dialog.show(getFragmentManager(), TAG);
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // Both known tags do nothing beyond the dialog's own dismissal, and other tags such as
        // "consolidado_error" match no case.
        switch (dialog.getTag()) {
            case "Error_total":
                break;
            case "Error_30":
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy; after this, object and every RealmResults from this
        // instance must not be used.
        realm.close();
        super.onDestroy();
    }
}
