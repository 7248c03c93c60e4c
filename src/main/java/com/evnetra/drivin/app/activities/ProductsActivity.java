/*
 * Shows one order's products by hosting a ProductsFragment, which receives the order, address,
 * vehicle and product list from the launch intent as its arguments. Its toolbar menu offers adding
 * an event for the address, while the logout item is hidden.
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
import com.evnetra.drivin.app.fragments.ProductsFragment;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.SessionManager;

import java.util.ArrayList;

public class ProductsActivity extends AppCompatActivity {


    private Address mAddress;
    private Orden mOrden;
    private ProductsFragment mProductsFragment;
    private ArrayList<Product> mProductList;
    private Vehicle mVehicle;
    /**
     * These keys must match the ones onCreate reads back.
     */
    public static Intent getIntent(final Context context, final Orden orden, final ArrayList<Product> products, final Vehicle vehicle
            ,final Address address) {
        final Intent intent = new Intent(context, ProductsActivity.class);
        intent.putExtra("orden", (Parcelable) orden);
        intent.putExtra("address", (Parcelable) address);
        intent.putExtra("vehicle", (Parcelable) vehicle);
        intent.putParcelableArrayListExtra("productos", products);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_productos);
            // There is no saved-state branch here; after recreation getIntent still returns the
            // launch intent, so the same values are read again.
            mOrden = (Orden) getIntent().getParcelableExtra("orden");
            mAddress = (Address) getIntent().getParcelableExtra("address");
            mVehicle = (Vehicle) getIntent().getParcelableExtra("vehicle");
            mProductList = getIntent().getParcelableArrayListExtra("productos");

        final FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
         // A fragment restored under its tag is reused with its original arguments, and only a
         // newly created one is given arguments; the commit runs either way.
         mProductsFragment = (ProductsFragment) getFragmentManager().findFragmentByTag("fragment_products");
        if (mProductsFragment == null) {
            mProductsFragment = new ProductsFragment();
            final Bundle args = new Bundle();
            args.putParcelable("orden",mOrden);
            args.putParcelable("address",mAddress);
            args.putParcelable("vehicle",mVehicle);
            args.putParcelableArrayList("productos",mProductList);
            mProductsFragment.setArguments(args);
            fragmentTransaction.replace(R.id.layout, mProductsFragment, "fragment_products");
        }
        fragmentTransaction.commit();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_scenarios, menu);
        // The scenarios menu is reused here, with its logout item hidden.
        menu.findItem(R.id.action_logout).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.action_add_event) {
            // Opens the add-event dialog for this address's scenario; super still runs for every
            // item.
            AddEventFragment.newInstance(this, mAddress.getAddressScenarioId()).show(getFragmentManager(), "add event");
        }
        return super.onOptionsItemSelected(item);
    }

    public void logout() {
        SessionManager.logout(this);
    }
}
