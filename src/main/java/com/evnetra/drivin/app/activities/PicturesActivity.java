/*
 * Shows which photos an address already has and opens the photo screen for the kinds the current
 * order allows. The address comes from the launch intent, and its first order decides, by status
 * and visit type, which photo rows can be tapped. On every resume the checkboxes are refreshed
 * from the session's active address, so photos taken on the photo screen show up when the user
 * comes back.
 */
package com.evnetra.drivin.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.TipoVisita;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.session.SessionCache;

public class PicturesActivity extends AppCompatActivity {
    /**
     * Held so the click listeners can pass the activity as a Context.
     */
    private Context mContext;
    private Address mAddress;
    private Orden mOrden;

    private CheckBox checkBox_imagen_timbre,checkbox_imagen_sobrancia,checkBox_image_pod;
    private View layout_imagen_timbre;
    private View layout_imagen_pod;
    private Button mButton_back;
    private View layout_imagen_sobrancia;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pictures);
        mContext = this;
        // Reads the address under the extra key "hola"; the first of its orders drives the enabled
        // states.
        mAddress = getIntent().getParcelableExtra("hola");
        mOrden = (Orden) mAddress.getOrders().get(0);

        checkBox_imagen_timbre = (CheckBox) findViewById(R.id.checkbox_imagen_timbre);
        checkbox_imagen_sobrancia = (CheckBox) findViewById(R.id.checkbox_imagen_sobrancia);
        layout_imagen_timbre = findViewById(R.id.layout_imagen_timbre);
        mButton_back = (Button) findViewById(R.id.mButton_back);
        layout_imagen_sobrancia = findViewById(R.id.layout_imagen_sobrancia);
        checkBox_image_pod = (CheckBox) findViewById(R.id.checkbox_imagen_pod);
        layout_imagen_pod = findViewById(R.id.layout_imagen_pod);

         // For visit types that TipoVisita.checkIsRetiro accepts, the sobrancia checkbox is
         // relabelled with the no-movement text.
         if(TipoVisita.checkIsRetiro(mOrden.getTipo_visita())){
             checkbox_imagen_sobrancia.setText(getString(R.string.no_movement_txt));
         }
        layout_imagen_timbre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both this row and the sobrancia row start the photo screen with false; only the
                // POD row passes true.
                final Intent intent = TakePhotoActivity.getIntent(mContext, mAddress,false);
                startActivity(intent);
            }
        });

        layout_imagen_sobrancia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = TakePhotoActivity.getIntent(mContext, mAddress,false);
                startActivity(intent);
            }
        });


        layout_imagen_pod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = TakePhotoActivity.getIntent(mContext, mAddress,true);
                startActivity(intent);
            }
        });

        // This must run after the listeners are set, because setOnClickListener makes a view
        // clickable again and would undo the setClickable(false) calls made here.
        validateStates();


        mButton_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    @Override
    protected void onResume() {
        super.onResume();
        final SessionCache mCache = SessionCache.getCache(mContext);
        // Replaces the intent's address with the cache's active one, so the image flags and the
        // address passed to later photo intents reflect photos just taken; mOrden stays as read in
        // onCreate.
        mAddress = mCache.getActiveAddress();
        setChecked();
    }
    private void setChecked(){
        checkBox_imagen_timbre.setChecked(mAddress.getHasImage());
        checkbox_imagen_sobrancia.setChecked(mAddress.getmHasImageRejected());
        checkBox_image_pod.setChecked(mAddress.getmHasImagePod());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to preview activity (if there is any)
        }
        return super.onOptionsItemSelected(item);
    }
    private void validateStates(){
        // Statuses 2, 3 and 8 enable only the timbre row, and status 4 enables only the sobrancia
        // row. Any other status keeps the layout's checkbox states and leaves both rows clickable
        // from their listeners.
        switch (mOrden.getOrder_status_id()){
            case 3:
                checkBox_imagen_timbre.setEnabled(true);
                layout_imagen_timbre.setClickable(true);
                layout_imagen_sobrancia.setClickable(false);
                checkbox_imagen_sobrancia.setEnabled(false);
                break;
            case 4:
                checkbox_imagen_sobrancia.setEnabled(true);
                layout_imagen_sobrancia.setClickable(true);
                layout_imagen_timbre.setClickable(false);
                checkBox_imagen_timbre.setEnabled(false);
                break;
            case 8:
                checkBox_imagen_timbre.setEnabled(true);
                layout_imagen_timbre.setClickable(true);
                layout_imagen_sobrancia.setClickable(false);
                checkbox_imagen_sobrancia.setEnabled(false);
                break;
            case 2:
                checkBox_imagen_timbre.setEnabled(true);
                layout_imagen_timbre.setClickable(true);
                layout_imagen_sobrancia.setClickable(false);
                checkbox_imagen_sobrancia.setEnabled(false);
                break;
        }
        // The POD row is usable only for visit types equal to TIPO_ENTREGA_POD or
        // TIPO_ENTREGA_COD_POD.
        if(mOrden.getTipo_visita().equals(TipoVisita.TIPO_ENTREGA_POD)||
                mOrden.getTipo_visita().equals(TipoVisita.TIPO_ENTREGA_COD_POD)){
            layout_imagen_pod.setClickable(true);
            checkBox_image_pod.setEnabled(true);
        }else{
            layout_imagen_pod.setClickable(false);
            checkBox_image_pod.setEnabled(false);
        }

    }
}
