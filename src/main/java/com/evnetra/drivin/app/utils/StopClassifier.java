package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.session.SettingsCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Results of the latest computeKnownStops call are kept in fields and read back through the
 * getters.
 */
public class StopClassifier {
    private int STOP_DETECTION_MAX_DISTANCE = 300; // meters
    private ArrayList<Integer> mAddressScenariosIds = new ArrayList<>();
    private Context mContext;
    private ArrayList<DrivinStop.EventsTime> mEventsTimeArrayList;
    private String mCurrentTime;
    private String type_stop;

    /**
     * A distance of zero or less keeps the default of 300 m.
     */
    public StopClassifier(Context context, int distance)
    {
        mContext = context;
        // Override the default detection distance when a positive value is given.
        if(distance > 0)
            STOP_DETECTION_MAX_DISTANCE = distance;
        Log.i("TAG", "StopClassifier: " + distance);
    }

    /**
     * Check if the stop is at a known POD and check if there are service time, revisit or violation.
     *
     * @return true if near stop is detected, false otherwise
     */
    public boolean computeKnownStops(DrivinStop stop, ArrayList<Address> podList) {
        // New lists are created on each call, so lists returned by earlier getter calls keep their
        // old contents.
        mAddressScenariosIds = new ArrayList<>();
        mEventsTimeArrayList = new ArrayList<>();
        type_stop = DrivinStop.UNKNOWN_STOP;
        long serverTime = SettingsCache.getCache(mContext).getServerTime();
        // 0 means the server time is unknown: the device clock is used, as the other callers do.
        mCurrentTime = String.valueOf(serverTime != 0 ? serverTime : System.currentTimeMillis());

        Location stopLocation = stop.getLocation();
        for (Address address : podList) {
            // Distance is truncated to whole meters before comparing, so 300.9 m still matches a
            // 300 m limit.
            if ((int) stopLocation.distanceTo(address.getLocation()) <= STOP_DETECTION_MAX_DISTANCE) {
                // A DEPOSIT in range marks a warehouse stop only while no planned match exists. It
                // never adds a scenario id, and a later planned match overrides it.
                if (!address.getType().toUpperCase().equals(Address.ORDER_TYPE_WAREHOUSE)) {
                    if (checkKnownStop(stop, address)) {
                        checkEventsTime(stop, address);
                        mAddressScenariosIds.add(address.getAddressScenarioId());
                        type_stop = DrivinStop.PLANNED_STOP;
                    }
                } else if (type_stop.equals(DrivinStop.UNKNOWN_STOP)) {
                    type_stop = DrivinStop.WAREHOUSE_STOP;
                }
            }
        }

        // True only when a non-deposit address matched. A warehouse-only stop returns false.
        return (mAddressScenariosIds.size() > 0) ? true : false;
    }

    /**
     * First check if the planned stop is marked as done or is flagged as Revisit.
     * Then, check if the new stop started before the planned stop was last edited.
     *
     * @return true if stop can be flagged as a known stop, false otherwise
     */
    private boolean checkKnownStop(DrivinStop stop, Address address) {
        boolean checkClosedRevisit = true;
        if (address.getClosed() && !address.getRevisit())
            checkClosedRevisit = false;
        // An open address, or one flagged for revisit, always counts. A closed, non-revisit
        // address counts only if the time check passes.
        return (checkClosedRevisit) ? true : checkTimeBetweenStopAndPOD(stop, address);
    }

    private boolean checkTimeBetweenStopAndPOD(DrivinStop stop, Address address) {
        String dateEditAddress = address.getEditedTimestamp();
        String currentTime = mCurrentTime;
        // Stop duration is in minutes, converted to ms: a 5-minute stop at server time T gives T -
        // 300000.
        double currentMinusDuration = Double.valueOf(currentTime) - ((stop.getDuration() != null ? stop.getDuration() : 0) * 60 * 1000);

        // Full timestamps are compared so that the date is taken into account.
        return currentMinusDuration < Double.valueOf(dateEditAddress);
    }


    private void checkEventsTime(DrivinStop stop, Address address) {
        // Check Revisit
        checkRevisitEvent(address, stop);
        // Check time window violation
        checkViolation(address, mCurrentTime);
        // Check service time extended
        checkExtendedServiceTime(address, stop);
    }

    /**
     * Create a stop-related time event for the revisit if reached.
     * This method supports multiple revisit.
     */
    private void checkRevisitEvent(Address address, DrivinStop stop) {
        DrivinStop.EventsTime event;
        if (address.getRevisit()) {
            event = new DrivinStop.EventsTime();
            event.setId_addressScenario(address.getAddressScenarioId());
            event.setType("RV");
            event.setDuration(stop.getDuration());
            mEventsTimeArrayList.add(event);
        } else {
            // Without a revisit flag, an RV event already on the stop for this address is carried
            // over with the new duration.
            event = checkExistingRevisitEvent(stop.getmEventsTimeArrayList(), address.getAddressScenarioId());
            if (event != null) {
                event.setDuration(stop.getDuration());
                mEventsTimeArrayList.add(event);
            }
        }
    }

    private DrivinStop.EventsTime checkExistingRevisitEvent(ArrayList<DrivinStop.EventsTime> eventsTimes, int addressScenarioId) {
        if (eventsTimes == null)
            return null;
        for (DrivinStop.EventsTime event : eventsTimes) {
            if (event.getId_addressScenario() == addressScenarioId && event.getType().equals("RV"))
                return event;
        }
        return null;
    }


    private void checkViolation(Address address, String mCurrentTime) {
        // Get Current Time
        DrivinStop.EventsTime event;
        final Calendar c = Calendar.getInstance();
        c.setTimeInMillis(Double.valueOf(mCurrentTime).longValue());
        SimpleDateFormat HourMinute = new SimpleDateFormat("HH:mm");
        String CurrentTimeHM = HourMinute.format(c.getTime());
        // Get planned time window end
        String EndTimeHM = address.getTimeWindowEndHuman();

        // Check if the current time is outside the time window
        if (CurrentTimeHM.compareTo(EndTimeHM) >= 0) {
            event = new DrivinStop.EventsTime();
            event.setId_addressScenario(address.getAddressScenarioId());
            event.setType("TWV");
            try {
                Date startTW = HourMinute.parse(EndTimeHM);
                long startTWSeconds = startTW.getTime();
                Date currentTime = HourMinute.parse(CurrentTimeHM);
                long currentTimeSeconds = currentTime.getTime();

                // Both times are parsed from "HH:mm" only, so the delay is within one day: 14:30
                // against an end of 14:00 gives 30 minutes.
                long delayMs = currentTimeSeconds - startTWSeconds; // delay since the time window end
                long temp_time = TimeUnit.HOURS.convert(delayMs, TimeUnit.MILLISECONDS);
                event.setDuration((int) TimeUnit.MINUTES.convert(delayMs, TimeUnit.MILLISECONDS));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // On a parse failure the event is still added, without a duration.
            mEventsTimeArrayList.add(event);
        }
    }


    private void checkExtendedServiceTime(Address address, DrivinStop stop) {
        DrivinStop.EventsTime event;
        if (stop.getDuration() != null) {

            // Expects a "service_time" entry in the KPI map whose text parses as a number.
            Object serviceTimeRef = address.getKPI().get("service_time");
            double serviceTime = Double.valueOf(serviceTimeRef.toString());

            // Check service time compared to planned
            if (stop.getDuration() > serviceTime) {
                event = new DrivinStop.EventsTime();
                event.setId_addressScenario(address.getAddressScenarioId());
                event.setType("EST");
                // Only the excess is recorded: a duration of 12 against a service time of 10 gives
                // 2.
                event.setDuration(stop.getDuration() - serviceTime);
                mEventsTimeArrayList.add(event);
            }
        }
    }

    public ArrayList<Integer> getAddressScenariosIds() {
        return mAddressScenariosIds;
    }

    public ArrayList<DrivinStop.EventsTime> getmEventsTimeArrayList() {
        return mEventsTimeArrayList;
    }

    public String getType_stop() {
        return type_stop;
    }

    public void setType_stop(String type_stop) {
        this.type_stop = type_stop;
    }
}
