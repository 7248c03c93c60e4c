/*
 * Dialog that records a timed event. It loads event types from the server into a spinner, and
 * falls back to the session cache when the request fails or returns a status other than 200. On
 * accept it builds a DrivinEvent from the chosen type, the entered duration, the current UTC time,
 * the last known location, the first cached route and the active vehicle's organization, then
 * inserts it into the local database. A progress dialog is shown before the request, and whichever
 * response path runs dismisses it. The spinner's first entry is a prompt, so spinner positions are
 * one ahead of list indexes.
 */
package com.evnetra.drivin.app.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.dialogs.ProgressDialogFragment;
import com.evnetra.drivin.app.model.EventType;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.model.entities.DrivinEvent;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.evnetra.drivin.app.network.apis.EventTypesApi;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

public class AddEventFragment extends DialogFragment {
    private Database mDatabase;
    private Context mContext;
    private ProgressDialogFragment mProgressDialogFragment;
    private Spinner mEventTypeSpinner;
    /**
     * Event types in server or cache order; index i appears at spinner position i + 1 because
     * position 0 holds the prompt text.
     */
    ArrayList<EventType> mEventTypes;
    private EditText mDurationPicker;
    /**
     * Address scenario copied into each saved event. It is also kept in the arguments bundle, so
     * it survives the fragment being recreated through the no-arg constructor, which leaves the
     * field at 0.
     */
    private int addressScenarioId;

    /**
     * Sets the fields directly and also writes the id into the arguments. onCreateView reads the
     * argument value, falling back to the field when the key is missing.
     */
    public static AddEventFragment newInstance(Context context, int addressScenarioId) {
        AddEventFragment addEventFragment = new AddEventFragment();
        addEventFragment.mContext = context;
        addEventFragment.addressScenarioId = addressScenarioId;
        Bundle args = new Bundle();
        args.putInt("addressScenarioId", addressScenarioId);
        addEventFragment.setArguments(args);
        return addEventFragment;
    }

    public AddEventFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The title feature must be requested before the dialog's content is set, which is why
        // this runs first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.fragment_event, container, false);
        // mContext is null when the fragment was recreated through the no-arg constructor, so the
        // hosting activity is used instead.
        if (mContext == null) {
            mContext = getActivity();
        }
        if (getArguments() != null) {
            addressScenarioId = getArguments().getInt("addressScenarioId", addressScenarioId);
        }
        mDatabase = Database.getDatabase(mContext);

        // Reuses a progress dialog already attached under this tag, otherwise creates one. It must
        // exist before getEventTypes runs, because its callbacks call isAdded on it.
        mProgressDialogFragment = (ProgressDialogFragment) getFragmentManager()
                .findFragmentByTag("fragment_dialog_progress");

        if (mProgressDialogFragment == null) {
            mProgressDialogFragment = new ProgressDialogFragment();
            mProgressDialogFragment.setArguments(new Bundle());
        }

        mEventTypeSpinner = (Spinner) view.findViewById(R.id.event_types_dropdown);
        // Starts an asynchronous load; the spinner stays empty until a response or an error
        // callback fills it.
        getEventTypes();


        mDurationPicker = (EditText) view.findViewById(R.id.int_duration);

        LinearLayout button = (LinearLayout) view.findViewById(R.id.layout_accept);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addEventToDatabase();
            }
        });

        button = (LinearLayout) view.findViewById(R.id.layout_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void getEventTypes() {
        EventTypesApi api = new EventTypesApi(getActivity());
        // An HTTP 200 response replaces the session cache's list and fills the spinner. Any other
        // status, and any network error, goes to setEventTypesFromCache.
        api.setListener(new Response.Listener<ApiResponse<EventTypesApi.EventTypesResponse>>() {
            @Override
            public void onResponse(ApiResponse<EventTypesApi.EventTypesResponse> response) {
                // Guarded by isAdded because the dialog may already have been dismissed by the
                // time the response arrives.
                if (mProgressDialogFragment.isAdded()) {
                    mProgressDialogFragment.dismissAllowingStateLoss();
                }

                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    EventTypesApi.EventTypesResponse eventTypesResponse = response.getBody();

                    // Copies the server array into a mutable list and stores it in the session
                    // cache, so a later failed request can reuse it.
                    mEventTypes = new ArrayList<EventType>(Arrays.asList(eventTypesResponse.getEventTypes()));
                    SessionCache.getCache(mContext).setEventTypes(mEventTypes);
                    setAdapter();
                } else {
                    setEventTypesFromCache();
                }
            }
        });

        api.setErrorListener(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setEventTypesFromCache();
            }
        });

        // Shown only when not already attached, so a reused dialog found by tag is not shown
        // twice.
        if (!mProgressDialogFragment.isAdded()) {
            mProgressDialogFragment.show(getActivity(),
                    getString(R.string.progress_processing),
                    getString(R.string.progress_processing)
            );
        }

        NetworkManager networkManager = NetworkManager.getNetworkManager(getActivity());
        networkManager.executeRequest(api);
    }

    public void addEventToDatabase() {
        try {
            SessionCache cache = SessionCache.getCache(getActivity());
            int eventTypeId = 0;

            // Position 0 is the prompt entry, so no real type is chosen; the method returns
            // without saving and the dialog stays open.
            if (mEventTypeSpinner.getSelectedItemPosition() == 0) {
                if (getActivity() != null) {
                    // No event type selected
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.add_event_no_event_type_selected),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                return;
            } else {
                // Shifts back by one to skip the prompt: spinner position 2 maps to mEventTypes
                // index 1.
                eventTypeId = mEventTypes.get(mEventTypeSpinner.getSelectedItemPosition() - 1).getId();
            }

            int duration = 0;

            try {
                // Blank or non-numeric text, e.g. "" or "5m", throws here and leaves duration at
                // 0, while "15" gives 15. The event is still saved after the warning.
                duration = Integer.parseInt(mDurationPicker.getText().toString());
            } catch (Exception e) {
                if (getActivity() != null) {
                    // No event duration, keeping 0 as default
                    Toast.makeText(
                            getActivity(),
                            getString(R.string.add_event_no_duration_warning),
                            Toast.LENGTH_SHORT)
                            .show();
                }
            }

            // Formats the current time in UTC with no zone marker, so the stored string has to be
            // read as UTC.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timestamp = sdf.format(Calendar.getInstance().getTime());

            RouteCache.SerializableLatLng point = cache.getLastLocation();
            // Without a last known location, the event is stored at 0.0, 0.0.
            Double latitude = 0.0;
            Double longitude = 0.0;
            if (point != null) {
                latitude = point.getLatitude();
                longitude = point.getLongitude();
            }

            // Attaches the event to the first route in the cached list and to the active vehicle's
            // organization. Any exception from here through the insert falls into the outer catch,
            // which shows the error toast and leaves the dialog open.
            int routeId = ((Route) cache.getRouteList().get(0)).getId();
            int organizationId = cache.getActiveVehicle().getOrganizationId();

            DrivinEvent drivinEvent = new DrivinEvent(
                    organizationId,
                    routeId,
                    eventTypeId,
                    timestamp,
                    duration,
                    latitude,
                    longitude,
                    addressScenarioId
            );

            mDatabase.insert(drivinEvent);
            if (getActivity() != null) {
                // Event added to database
                Toast.makeText(
                        getActivity(),
                        getString(R.string.add_event_success) ,
                        Toast.LENGTH_SHORT)
                        .show();
            }

            // Dismissed only after a successful insert; on failure the dialog stays open so the
            // user can retry.
            dismissAllowingStateLoss();
        } catch (Exception e) {
            if (getActivity() != null) {
                // Error adding event
                Toast.makeText(
                        getActivity(),
                        getString(R.string.add_event_error),
                        Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Builds the spinner entries: with 3 event types the array has 4 slots, with the prompt at 0
     * and the types at 1 to 3. An empty list closes the dialog, since nothing could be selected.
     */
    public void setAdapter() {
        if (mEventTypes.size() == 0) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        getString(R.string.no_event_type_defined),
                        Toast.LENGTH_SHORT)
                        .show();
            }

            dismissAllowingStateLoss();

        } else {
            String[] spinnerVales = new String[mEventTypes.size() + 1];
            spinnerVales[0] = getString(R.string.event_description);
            for (int i = 0; i < mEventTypes.size(); i++) {
                spinnerVales[i+1] = mEventTypes.get(i).getName();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, spinnerVales);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mEventTypeSpinner.setAdapter(adapter);
        }
    }

    /**
     * Dismisses the progress dialog itself because the error listener also lands here without
     * dismissing it. A null cache means no list was stored, so the dialog closes; an empty cached
     * list is handled by setAdapter.
     */
    public void setEventTypesFromCache() {
        if (mProgressDialogFragment.isAdded()) {
            mProgressDialogFragment.dismissAllowingStateLoss();
        }

        mEventTypes = SessionCache.getCache(mContext).getEventTypes();

        if (mEventTypes == null) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        getString(R.string.get_event_types_error),
                        Toast.LENGTH_SHORT)
                        .show();
            }
            dismissAllowingStateLoss();
        } else {
            setAdapter();
        }
    }
}
