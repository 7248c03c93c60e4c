/*
 * Lists the addresses of the deliveries held in the session cache and lets the driver add new
 * ones. The list is reloaded from the cache when the view is created, on every resume, on a
 * pull-to-refresh and when the add-delivery dialog reports a save through the DeliveryActions
 * callback. Each reload rebuilds a plain string adapter with one row per delivery address. When
 * the cache holds no deliveries, the whole swipe container is hidden instead.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.model.Delivery;
import com.evnetra.drivin.app.model.entities.DrivinDelivery;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;

public class DeliveriesFragment extends Fragment implements DeliveryFragment.DeliveryActions {

    public static final String TAG = "fragment_deliveries";

    private ListView mListView;

    private ArrayAdapter<String> mAdapter;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ProgressDialogFragment mProgressDialogFragment;

    public DeliveriesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshDeliveries();
    }

    /**
     * Reads the session cache's delivery list and rebuilds the list from it. It needs
     * mSwipeRefreshLayout, which is set in onCreateView, so it must not run before the view
     * exists. It then clears the refreshing spinner, which ends a pull-to-refresh gesture.
     */
    public void refreshDeliveries(){
        SessionCache sessionCache = SessionCache.getCache(getActivity());

        setDeliveriesList(sessionCache.getDeliveryList());

        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Maps each delivery to its address string. Two deliveries give two rows, in cache order.
     */
    private void setDeliveriesList(ArrayList<DrivinDelivery> deliveries) {
        ArrayList<String> items = new ArrayList<String>();
        for (DrivinDelivery drivinDelivery : deliveries) {
            items.add(drivinDelivery.getAddress());
        }

        // With no deliveries the swipe container is hidden, so pull-to-refresh cannot be used
        // until a resume or a saved delivery brings rows back. The previous adapter is left on the
        // list untouched.
        if (items.size() > 0) {
            mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mListView.setAdapter(mAdapter);
        } else {
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
    }

    private void setDeliveriesList(Delivery[] deliveries){
        ArrayList<String> items = new ArrayList<String>();
        for (Delivery delivery : deliveries) {
            items.add(delivery.getAdrress1());
        }

        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items);
        mListView.setAdapter(mAdapter);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_deliveries, container, false);

        mListView = (ListView) view.findViewById(R.id.list_deliveries);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        // A swipe gesture reruns the same cache reload.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshDeliveries();
            }
        });

        LinearLayout layoutAddDelivery = (LinearLayout) view.findViewById(R.id.layout_add_delivery);
        layoutAddDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DeliveryFragment dialogFragment = DeliveryFragment.newInstance();
                // Registers this fragment so the dialog's refresh() call reloads the list right
                // after a delivery is saved.
                dialogFragment.setListener(DeliveriesFragment.this);
                dialogFragment.show(getFragmentManager(), "dialog_add_delivery");
            }
        });

        // Fills the list as soon as the views are bound, so the first frame is populated before
        // onResume runs.
        refreshDeliveries();

        return view;
    }

    @Override
    public void refresh() {
        refreshDeliveries();
    }
}
