/*
 * Collects the cash and cheque amounts paid for a cash-on-delivery order, received in the "order"
 * extra, and returns the order to the caller with those amounts. The finish button, or Enter in
 * the cheque field, runs finishProcess, which uses makeSum to check that the two amounts add up to
 * the COD amount. Plain COD orders return at once with 300 in the "result" extra. COD+POD orders
 * first go to NewScannerActivity for a scan, and return with 301 only when that activity comes
 * back OK and the active address has a POD image. The amounts parsed by makeSum stay in fields
 * until one of these return paths copies them into the order.
 */
package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.dialogs.MessageDialogFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.DecimalFormat;

public class RegisterDataCODActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the scanner launch; onActivityResult matches it to tell that result apart
     * from others.
     */
    public static final int REQUESTCODE_OTPOD = 201;

    private Button mButton_back;
    private Button mButton_finish;
    private EditText ed_mto_cheque, ed_mto_efectivo;
    private TextView tv_mto_cod, tv_total_price;
    private Orden mOrden;
    private Context mContext;

    /**
     * Last values parsed by makeSum. The COD+POD path reads them in onActivityResult after the
     * scanner returns, so they must keep their values between finishProcess and that callback.
     */
    private double mto_cheque;
    private double mto_efectivo;
    private Address address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_data_cod);
        mContext = this;

        // The order extra is required: findViews reads its COD amount right away.
        if (getIntent().getExtras() != null) {
            mOrden = getIntent().getExtras().getParcelable("order");
        }

        findViews();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private void findViews() {
        mButton_back = (Button) findViewById(R.id.mButton_back);
        mButton_finish = (Button) findViewById(R.id.mButton_finish);
        tv_total_price = (TextView) findViewById(R.id.tv_total_price);
        ed_mto_cheque = (EditText) findViewById(R.id.ed_mto_cheque);
        tv_mto_cod = (TextView) findViewById(R.id.tv_mto_cod);
        ed_mto_efectivo = (EditText) findViewById(R.id.ed_mto_efectivo);

        // Grouped text with two decimals; in an English locale 1234.5 shows as "1,234.50".
        String text = new DecimalFormat("#,##0.00").format(mOrden.getMto_cod());
        tv_mto_cod.setText(text);

        mButton_finish.setOnClickListener(this);
        mButton_back.setOnClickListener(this);
        // Tapping an amount field clears the error mark that makeSum may have left on it.
        ed_mto_efectivo.setOnClickListener(this);
        ed_mto_cheque.setOnClickListener(this);

        ed_mto_cheque.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    finishProcess();
                    return true;
                }
                return false;
            }
        });

        ed_mto_efectivo.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Enter in the cash field moves focus to the cheque field, and Enter there
                    // submits the form.
                    ed_mto_cheque.requestFocus();
                    return true;
                }
                return false;
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mButton_back:
                finish();
                break;

            case R.id.ed_mto_efectivo:
                ed_mto_efectivo.setError(null);
                break;

            case R.id.ed_mto_cheque:
                ed_mto_cheque.setError(null);
                break;

            case R.id.mButton_finish:
                finishProcess();
                break;
        }
    }

    private void finishProcess() {
        // Compared to within half a cent, so the two amounts must add up to the COD amount in
        // cents. With a COD amount of 100, cash 60 and cheque 40 pass, while 60 and 39.99 show the
        // mismatch warning.
        if (Math.abs(mOrden.getMto_cod() - makeSum()) < 0.005) {

            // Only COD+POD visits need the proof-of-delivery scan. The active address is passed
            // along with the order.
            if (mOrden.getTipo_visita().equals(TipoVisita.TIPO_ENTREGA_COD_POD)) {
                address = SessionCache.getCache(mContext).getActiveAddress();

                Intent intent = new Intent(mContext, NewScannerActivity.class);
                intent.putExtra("order", (Parcelable) mOrden);
                intent.putExtra("address", (Parcelable) address);
                intent.putExtra(NewScannerActivity.KEY_ACTION, NewScannerActivity.ACTION_SCAN_OTPOD);
                startActivityForResult(intent, REQUESTCODE_OTPOD);
            } else {
                finishPayment();
            }
        } else {
            MessageDialogFragment.newInstance(
                    getString(R.string.dialog_title_warning),
                    getString(R.string.total_not_match_price), null)
                    .show(getFragmentManager(), "error_code");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // See which child activity is calling us back.
        switch (requestCode) {

            case REQUESTCODE_OTPOD:
                if (resultCode == RESULT_OK) {
                    address = SessionCache.getCache(mContext).getActiveAddress();

                    // The order is returned only when the scan has left a POD image on the active
                    // address. Otherwise the screen stays open, and the user can submit again.
                    if (address.getmHasImagePod()) {
                        mOrden.setMto_cheque(mto_cheque);
                        mOrden.setMto_efectivo(mto_efectivo);

                        Intent intent_cod = new Intent();
                        intent_cod.putExtra("order", (Parcelable) mOrden);
                        // 301 tells the caller that the COD+POD path finished; finishPayment sends
                        // 300 instead.
                        intent_cod.putExtra("result", 301);
                        setResult(RESULT_OK, intent_cod);
                        finish();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Copies the amounts from the last makeSum into the order and returns it with result 300, for
     * visits that need no scan.
     */
    private void finishPayment() {
        mOrden.setMto_cheque(mto_cheque);
        mOrden.setMto_efectivo(mto_efectivo);

        Intent intent_cod = new Intent();
        intent_cod.putExtra("order", (Parcelable) mOrden);
        intent_cod.putExtra("result", 300);
        setResult(RESULT_OK, intent_cod);
        finish();
    }

    /**
     * A blank field counts as 0, and text that is not a number flags the field and makes the sum
     * NaN, so it never matches. The parsed values are also stored in mto_cheque and mto_efectivo
     * for use when returning the result.
     */
    private double makeSum() {
        if ((ed_mto_cheque.getText() != null) && !(ed_mto_cheque.getText().toString().trim().equals(""))) {
            try {
                mto_cheque = Double.parseDouble(ed_mto_cheque.getText().toString());
            } catch (NumberFormatException e) {
                mto_cheque = Double.NaN;
                ed_mto_cheque.setError(getString(R.string.total_not_match_price));
            }
        } else {
            mto_cheque = 0;
        }

        if ((ed_mto_efectivo.getText() != null) && !(ed_mto_efectivo.getText().toString().trim().equals(""))) {
            try {
                mto_efectivo = Double.parseDouble(ed_mto_efectivo.getText().toString());
            } catch (NumberFormatException e) {
                mto_efectivo = Double.NaN;
                ed_mto_efectivo.setError(getString(R.string.total_not_match_price));
            }
        } else {
            mto_efectivo = 0;
        }

        return mto_cheque + mto_efectivo;
    }
}
