/*
 * A dialog that builds a delivery from three text fields and stores it. Tapping the add row saves
 * the delivery to the local database and to the session cache, then tells the registered listener
 * to refresh. It shows a toast for success or failure. The dialog is dismissed only after a
 * successful save. The route, organization and last known location are taken from the session
 * cache at the moment of saving.
 */
package com.evnetra.drivin.app.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DeliveryFragment extends DialogFragment{

    private Database mDatabase;

    private DeliveryActions mListener;

    private EditText mAddress1;

    private EditText mClientName;

    private EditText mDescription;

    private ProgressDialogFragment mProgressDialogFragment;

    /**
     * Callback for the screen that opened the dialog. refresh() is invoked after a delivery has
     * been stored in both the database and the cache.
     */
    public interface DeliveryActions{
        public void refresh();
    }

    public static DeliveryFragment newInstance() {
        DeliveryFragment instance = new DeliveryFragment();
        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setListener(DeliveryActions listener){
        mListener=listener;
    }

    public void addDelivery() {

        addDeliveryToDatabase();
        SessionCache.getCache(getActivity());

    }

    /**
     * Any exception thrown while building or saving the delivery is caught. This includes an empty
     * route list or a missing active vehicle. In that case an error toast is shown and the dialog
     * stays open, so the user can retry.
     */
    public void addDeliveryToDatabase(){
        try {

            SessionCache sessionCache = SessionCache.getCache(getActivity());
            // Formats the current time in UTC with no zone suffix, giving a string shaped like
            // yyyy-MM-ddTHH:mm:ss.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar calendar = Calendar.getInstance();
            String timestamp = dateFormat.format(calendar.getTime());
            RouteCache.SerializableLatLng latLng = sessionCache.getLastLocation();
            // Without a last known location, the delivery is stored at latitude 0.0 and longitude
            // 0.0.
            Double lat = 0.0, lng = 0.0;
            if (latLng != null) {
                lat = latLng.getLatitude();
                lng = latLng.getLongitude();
            }
            // Always attaches the delivery to the first route in the cached route list.
            Route route = (Route) sessionCache.getRouteList().get(0);
            int idRoute = route.getId();

            int idOrganization = sessionCache.getActiveVehicle().getOrganizationId();

            DrivinDelivery drivinDelivery = new DrivinDelivery(idOrganization,idRoute,mAddress1.getText().toString(),
                    mClientName.getText().toString(),
                    mDescription.getText().toString(), timestamp, lat, lng);

            // The database insert comes before the cache update. If the insert throws, the cache
            // and the list are left unchanged.
            mDatabase.insert(drivinDelivery);
            // The cache must hold the new delivery before refresh() runs, because the listener
            // reloads its list from this cache.
            sessionCache.addDelivery(drivinDelivery);
            if (mListener != null)
                mListener.refresh();
            // Guards the toast against the fragment having been detached.
            if (getActivity() != null)
                Toast.makeText(getActivity(), getString(R.string.dialog_delivery_created), Toast.LENGTH_SHORT).show();
            // Uses the state-loss variant so that dismissing still works if the activity has
            // already saved its state.
            dismissAllowingStateLoss();
        }catch(Exception e){
            if (getActivity() != null)
                Toast.makeText(getActivity(), getString(R.string.dialog_delivery_created_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Removing the title must be requested before the dialog window gets its content, which
        // happens after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final View view = inflater.inflate(R.layout.fragment_delivery, container, false);

        mDatabase = Database.getDatabase(getActivity());

        // Reuses a progress dialog already registered under that tag. Otherwise it creates a new
        // one with empty arguments.
        mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("fragment_dialog_progress");

        if (mProgressDialogFragment == null) {
            mProgressDialogFragment = new ProgressDialogFragment();
            mProgressDialogFragment.setArguments(new Bundle());
        }

        mClientName = (EditText) view.findViewById(R.id.txt_address_name);
        mAddress1 = (EditText) view.findViewById(R.id.txt_address_1);
        mDescription = (EditText) view.findViewById(R.id.txt_description);

        LinearLayout layoutAddDelivery = (LinearLayout) view.findViewById(R.id.layout_add_delivery);
        layoutAddDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addDelivery();
            }
        });


        return  view;
    }
}
