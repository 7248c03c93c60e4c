/*
 * Shows the details of one product by hosting a DetailProductFragment that receives the product,
 * vehicle, address and order. getIntent stores the four values under keys that onCreate reads
 * back. On first launch it reads them from the intent, and on recreation mostly from the
 * saved-state bundle, before copying them into the fragment's arguments. The menu offers adding an
 * event for the address's scenario and logging out.
 */
package com.evnetra.drivin.app.activities;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.fragments.AddEventFragment;
import com.evnetra.drivin.app.fragments.DetailProductFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionManager;

public class DetailProductActivity extends AppCompatActivity {

    private Product mProduct;
    private Vehicle mVehicle;
    private Address mAddress;
    private Orden mOrden;

    private DetailProductFragment mProductoDetalleFragment;



    /**
     * Each model is cast to Parcelable to select the Parcelable putExtra overload; the keys must
     * match those read in onCreate and written in onSaveInstanceState.
     */
    public static Intent getIntent(Context context, Product producto, Vehicle vehicle, Address address,Orden orden) {

        Intent intent = new Intent(context, DetailProductActivity.class);
        intent.putExtra("producto",(Parcelable) producto);
        intent.putExtra("vehicle",(Parcelable) vehicle);
        intent.putExtra("address",(Parcelable) address);
        intent.putExtra("orden",(Parcelable) orden);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_producto);



        // A null bundle means a first launch, so values come from the intent; otherwise they come
        // from what onSaveInstanceState stored.
        if(savedInstanceState == null){
            mProduct = getIntent().getParcelableExtra("producto");
            mAddress = getIntent().getParcelableExtra("address");
            mOrden = getIntent().getParcelableExtra("orden");
            mVehicle = getIntent().getParcelableExtra("vehicle");

        }else{
            mProduct = savedInstanceState.getParcelable("producto");
            mAddress = savedInstanceState.getParcelable("address");
            // The order is read from the intent in both branches, since onSaveInstanceState does
            // not store it.
            mOrden = getIntent().getParcelableExtra("orden");
            mVehicle = savedInstanceState.getParcelable("vehicle");
        }

        // Replace fragment
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // Reusing the fragment found by tag avoids adding a second copy when the activity is
        // recreated; if one exists, the transaction is committed empty.
        mProductoDetalleFragment = (DetailProductFragment) getFragmentManager().findFragmentByTag("fragment_detail_product");
        if(mProductoDetalleFragment == null){
            mProductoDetalleFragment = new DetailProductFragment();

            Bundle args = new Bundle();
            args.putParcelable("producto",mProduct);
            args.putParcelable("vehicle",mVehicle);
            args.putParcelable("address",mAddress);
            args.putParcelable("orden",mOrden);
            mProductoDetalleFragment.setArguments(args);

            transaction.replace(R.id.layout,mProductoDetalleFragment,"fragment_detail_product");
        }

        transaction.commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("producto", mProduct);
        outState.putParcelable("address", mAddress);
        outState.putParcelable("vehicle", mVehicle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scenarios, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.action_add_event){
            // The dialog is bound to the scenario id of the address received at launch or restored
            // from saved state.
            AddEventFragment eventFragment = AddEventFragment.newInstance(DetailProductActivity.this,mAddress.getAddressScenarioId());
            eventFragment.show(getFragmentManager(),"add event");
        }else if(id == R.id.action_logout){
            logout();
        }

        // Handled items are still passed to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /***************************************************************
     * Opciones del Menu de la actividad
     **************************************************************/

    private void logout() {
        SessionManager.logout(this);
    }

}
