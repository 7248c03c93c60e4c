/*
 * Shows the loads of the session's first cached route in a list and lets the driver mark each load
 * as loaded, missing or pending, or change its quantity. Each edit sets the load's change flag,
 * and saving sends only flagged loads to the server before finishing the activity. Row callbacks
 * from the adapter are attached in onResume and detached in onPause. They all edit the same
 * mLoadList that the adapter displays. The list survives recreation through the saved-state
 * bundle, and a back press with unsaved edits asks whether to save or discard them.
 */
package com.evnetra.drivin.app.fragments;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.adapters.LoadsAdapter;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.model.Load;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.LoadsApi;
import com.evnetra.drivin.app.network.apis.UpdateLoadsApi;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SessionManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Each of the three adapter callbacks receives a row position and indexes mLoadList with it, so
 * the adapter must hold the same loads in the same order as mLoadList.
 */
public class LoadConfirmationFragment extends BackableFragment implements LoadsAdapter.LoadQuantityListener,
        LoadsAdapter.LoadCheckListener, LoadsAdapter.LoadMissingListener {
    public static final String TAG = "load_confirmation";

    /**
     * Bundle key under which onSaveInstanceState stores mLoadList and onCreate reads it back.
     */
    public static final String KEY_LOADS = "loads";

    /**
     * Application context, set in onCreate. Because the field is static, every instance shares it.
     * Network callbacks and dialog strings read it.
     */
    private static Context mContext;
    /**
     * Loads shown by the adapter. Each element carries its own change flag, which saveChanges and
     * hasChanges read.
     */
    private ArrayList<Load> mLoadList;
    private LinearLayout mActionLayout;
    private ProgressDialogFragment mProgressDialogFragment;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LoadsAdapter mLoadsAdapter;

    /**
     * Returns a new instance with no arguments. The fragment fills its list from the server or
     * from saved state, not from arguments.
     */
    public static LoadConfirmationFragment getFragment() {
        Bundle args = new Bundle();
        LoadConfirmationFragment fragment = new LoadConfirmationFragment();
        return fragment;
    }

    public LoadConfirmationFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity().getApplicationContext();

        // Reuses a progress dialog already registered under this tag, for example one still
        // showing after recreation, so that it can still be dismissed.
        mProgressDialogFragment = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(
                "fragment_dialog_progress");

        if (mProgressDialogFragment == null) {
            mProgressDialogFragment = new ProgressDialogFragment();
            mProgressDialogFragment.setArguments(new Bundle());
        }

        // After recreation the saved list, including any unsaved change flags, replaces a fresh
        // empty list.
        if(savedInstanceState != null) {
            mLoadList = savedInstanceState.getParcelableArrayList(KEY_LOADS);
        } else {
            mLoadList = new ArrayList<>();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_loads, container, false);

        ListView listView = (ListView)view.findViewById(android.R.id.list);
        mLoadsAdapter = new LoadsAdapter(getActivity(), mLoadList);
        listView.setAdapter(mLoadsAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipe_refresh_loads);
        // The layout serves only as a busy indicator during fetchData, so the pull-to-refresh
        // gesture is turned off.
        mSwipeRefreshLayout.setEnabled(false);

        // Runs on view creation unless the list holds unsaved edits, which a 200 reply would replace.
        if (!hasChanges()) {
            fetchData();
        }

        mActionLayout = (LinearLayout)view.findViewById(R.id.layout_save_load_confirmation);

        // Tapping the save area runs saveChanges, which finishes the activity when nothing has
        // changed or once the server replies.
        mActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveChanges();
            }
        });


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are attached only while resumed, so row taps reach this fragment only while it
        // is in the foreground.
        if (mLoadsAdapter != null) {
            mLoadsAdapter.setCheckListener(this);
            mLoadsAdapter.setMissingListener(this);
            mLoadsAdapter.setLoadChangeQuantityListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mLoadsAdapter != null) {
            mLoadsAdapter.setCheckListener(null);
            mLoadsAdapter.setMissingListener(null);
            mLoadsAdapter.setLoadChangeQuantityListener(null);
        }
    }

    private void fetchData() {
        // Takes the route id from the first cached route, so the session cache must hold at least
        // one route when the request is built.
        LoadsApi api = new LoadsApi(mContext,
                ((Route) SessionCache.getCache(mContext).getRouteList().get(0)).getId());

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        api.setListener(new Response.Listener<ApiResponse<LoadsApi.LoadsResponse>>() {
            @Override
            public void onResponse(ApiResponse<LoadsApi.LoadsResponse> response) {
                if (mContext == null) {
                    return;
                }

                // Only a 200 reply updates the list. Other delivered statuses leave it unchanged.
                if (response.getStatusCode() == 200) {
                    // Builds a fresh list from the reply and repopulates the adapter with it. Any
                    // change flags set on the previous list are lost.
                    mLoadList = new ArrayList<>(Arrays.asList(response.getBody().getLoads()));
                    mLoadsAdapter.clear();
                    mLoadsAdapter.addAll(mLoadList);
                    mLoadsAdapter.notifyDataSetChanged();
                }

                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }
        });

        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Drops the error once the fragment is no longer attached, because getString and
                // the dialog both need an attached fragment.
                if (mContext == null || !isAdded()) {
                    return;
                }

                // An auth failure ends the session and shows the expired-session toast. The
                // network-error toast below follows for every error, including this one.
                if (error instanceof AuthFailureError) {
                    SessionManager.custom_logout(mContext);
                    if (mContext != null) {
                        Toast.makeText(mContext, getString(R.string.expired_session), Toast.LENGTH_LONG).show();
                    }
                }

                if (mContext != null) {
                    Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                }

                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }

                if (mProgressDialogFragment != null && mProgressDialogFragment.isAdded()) {
                    mProgressDialogFragment.dismissAllowingStateLoss();
                }
            }
        });
        NetworkManager.getNetworkManager(mContext).executeRequest(api);
    }

    private void saveChanges() {
        // Only loads whose change flag is set are sent. With three loads of which one was edited,
        // the request carries that one load.
        ArrayList<Load> updatedLoads = new ArrayList<>();
        for(Load load: mLoadList) {
            if (load.getHasChanges()) {
                updatedLoads.add(load);
            }
        }

        if (updatedLoads.size() > 0) {
            UpdateLoadsApi api = new UpdateLoadsApi(mContext,
                    ((Route) SessionCache.getCache(mContext).getRouteList().get(0)).getId(),
                    updatedLoads);

            if (mProgressDialogFragment != null) {
                mProgressDialogFragment.show(getActivity(),
                        getString(R.string.progress_processing), getString(R.string.progress_processing));
            }

            // Any delivered reply, whatever its status code, dismisses the dialog and finishes the
            // activity.
            api.setListener(new Response.Listener<ApiResponse<UpdateLoadsApi.AddLoadsResponse>>() {
                @Override
                public void onResponse(ApiResponse<UpdateLoadsApi.AddLoadsResponse> response) {
                    if (mContext == null || !isAdded()) {
                        return;
                    }

                    if (mProgressDialogFragment != null && mProgressDialogFragment.isAdded()) {
                        mProgressDialogFragment.dismissAllowingStateLoss();
                    }

                    getActivity().finish();
                }
            });
            api.setErrorListener(new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (mContext == null || !isAdded()) {
                        return;
                    }

                    if (error instanceof AuthFailureError) {
                        SessionManager.custom_logout(mContext);
                        if (mContext != null) {
                            Toast.makeText(mContext, getString(R.string.expired_session), Toast.LENGTH_LONG).show();
                        }
                    }

                    if (mContext != null) {
                        Toast.makeText(mContext, getString(R.string.network_error), Toast.LENGTH_SHORT).show();
                    }

                    // On error the activity stays open and the change flags are kept, so the user
                    // can tap save again to resend the same loads.
                    mProgressDialogFragment.dismissAllowingStateLoss();
                }
            });
            NetworkManager.getNetworkManager(mContext).executeRequest(api);
        } else {
            if (mProgressDialogFragment != null && mProgressDialogFragment.isAdded()) {
                mProgressDialogFragment.dismissAllowingStateLoss();
            }

            getActivity().finish();
        }
    }

    @Override
    public void onLoadQuantityChange(int position, int quantity) {
        Load item = mLoadList.get(position);
        item.setQuantity(quantity);
        item.setHasChanges(true);

        mLoadsAdapter.notifyDataSetChanged();

        // A quantity of 0 also toggles the missing status. A pending load set to 0 becomes
        // missing, but a load that is already missing goes back to pending.
        if (quantity == 0) {
            onLoadMissingClick(position);
        }
    }

    @Override
    public void onLoadCheckClick(int position) {
        Load item = mLoadList.get(position);

        // Only a loaded row toggles back to pending. A pending or missing row becomes loaded.
        if (item.getStatusId() == Load.LOADED_STATUS) {
            item.setStatusId(Load.PENDING_STATUS);
        } else {
            item.setStatusId(Load.LOADED_STATUS);
        }

        item.setHasChanges(true);

        mLoadsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMissingClick(int position) {
        Load item = mLoadList.get(position);

        // Missing toggles back to pending, and any other status becomes missing.
        if (item.getStatusId() == Load.MISSING_STATUS) {
            item.setStatusId(Load.PENDING_STATUS);
        } else {
            item.setStatusId(Load.MISSING_STATUS);
        }

        item.setHasChanges(true);

        mLoadsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the whole list together with its change flags, which onCreate restores so that
        // onCreateView skips the refetch.
        outState.putParcelableArrayList(KEY_LOADS, mLoadList);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        try {
            // Sets the platform Fragment's private child-manager field to null through reflection.
            // If that field does not exist, detaching throws a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stops at the first flagged load. An empty list returns false.
     */
    private boolean hasChanges() {
        boolean hasChanges = false;
        for(Load load: mLoadList) {
            if (load.getHasChanges()) {
                hasChanges = true;
                break;
            }
        }

        return hasChanges;
    }

    @Override
    public boolean onBackPressed() {
        // With unsaved edits, the back press is consumed and a dialog offers to save or discard
        // them.
        if (hasChanges()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(mContext.getString(R.string.unsaved_changes_dialog_title));
            builder.setMessage(mContext.getString(R.string.unsaved_changes_dialog_message));
            // Saving here goes through saveChanges, so the activity closes only after the server
            // replies, or at once if nothing was flagged.
            builder.setPositiveButton(mContext.getString(R.string.save_changes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveChanges();
                    dialog.dismiss();
                }
            });

            builder.setNegativeButton(mContext.getString(R.string.discard_changes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Discarding finishes the activity without sending anything, and the edits are
                    // lost.
                    getActivity().finish();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        }

        // With no edits, returning false leaves the back press to the caller.
        return false;
    }
}
