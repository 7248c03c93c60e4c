/*
 * Turns a stream of timestamped GPS fixes into stop records. Each fix is smoothed over a time
 * window, a speed is derived from the two latest smoothed fixes and averaged, and a smoothed speed
 * under the threshold marks the vehicle as stopped. detectNextStop is the single entry point and
 * drives the state machine. It keeps bounded sliding windows of recent fixes, plus per-stop lists
 * of raw coordinates whose medians give the stop position. A stop close in space and time to the
 * previous one is merged into it, and a stop is left early when the recent center drifts far from
 * where it began; stop ids are read from and saved to SessionCache.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.entities.DrivinStop;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.Collections;

public class StopDetector {

    public static final String TAG = "StopDetector";

    /**
     * Static, so each new detector replaces the context seen by every instance.
     */
    private static Context mContext;

    /**
     * Sliding windows of raw fixes, their times in seconds, derived speeds in m/s and smoothed
     * fixes. mVelocities can be shorter than mTimestamps because a fix that yields no speed adds
     * no entry, and trimming happens only on calls that yield a speed.
     */
    private ArrayList<Location> mLocations;
    private ArrayList<Double> mTimestamps;
    private ArrayList<Double> mVelocities;
    /**
     * Raw coordinates of the current stop, used for its median position; on reset they move to the
     * Prev lists so a merge can fold them back in.
     */
    private ArrayList<Double> mLatitudesStops;
    private ArrayList<Double> mLongitudesStops;
    private ArrayList<Double> mPrevLatitudesStops;

    private ArrayList<Double> mPrevLongitudesStops;

    /**
     * Tuning values are static and the constructor overwrites them from resources and
     * SessionCache, so the last detector built sets them for all instances.
     */
    private static double LOCATION_FILTERING_INTERVAL = 60; //seg

    private static double MERGE_MAX_TIME_SECONDS = 600; //10min

    private static double MERGE_MIN_INTERVAL_SECONDS = 60;

    private static double VELOCITY_FILTERING_INTERVAL = 60; //seg

    /**
     * Speeds are in metres per second, so 10 km/h is about 2.78 m/s.
     */
    private static double VELOCITY_THRESHOLD = 10 / 3.6; //10km/h

    private static double MIN_DURATION_VELOCITY_COMPUTATION = 1; //seg

    private static int MAX_AREA_DISTANCE = 300; //meters

    /**
     * Trimming starts once a window exceeds this count, so PTS_KEPT entries remain after each
     * trim.
     */
    private static int PTS_KEPT = 10;

    /**
     * Minimum stop length and the spacing of updates sent while stopped; SessionCache gives it in
     * minutes, so 2 becomes 120 s.
     */
    private static int STOP_DETECTION_INTERVAL_SECONDS = 100; //seconds

    private int mStopId = 0;

    private DrivinStop mDrivinStop; //stop to send to ws

    private Double mLatitude;

    private Double mLongitude;

    private double mStartTimestamp;//seg

    /**
     * Minutes from mStartTimestamp to the latest fix of the stop.
     */
    private double mDurationMinuts;

    /**
     * Time of the last update returned while stopped; it also gates merge attempts.
     */
    private double mLastUpdateTimestamp; //seg

    private boolean mIsStopped;

    private boolean mIsFinal = false;

    /**
     * Cleared when a stop is left because its center drifted, so the next stop drops mPrevStop and
     * is not merged back into the one just left.
     */
    private boolean mNeedMerge = true; //false to restart stops

    /**
     * The only merge candidate; it is cleared when too old or after merging.
     */
    private DrivinStop mPrevStop ; //set null to restart stops

    private ArrayList<DrivinStop> drivinStopArrayList;

    private ArrayList<Location> mLocationsFiltered;

    private boolean mRequireReset; //indicates when the stop properties need to be set to null
    private StopClassifier mStopClassifier;

    /**
     * Mean of the recent smoothed fixes, compared with the stop's initial center to decide whether
     * the vehicle has moved away.
     */
    private Location mActualGeoCenterLocation;

    private ArrayList<Location> mActualGeoCenterPoints;

    /**
     * Order matters: resetStopData runs while mDrivinStop is still null, so mPrevStop starts null
     * and the first stop has nothing to merge with.
     */
    public StopDetector(Context context) {
        mContext = context;

        mLocations = new ArrayList<>();
        mTimestamps = new ArrayList<>();
        mVelocities = new ArrayList<>();
        mLatitudesStops = new ArrayList<>();
        mLongitudesStops = new ArrayList<>();
        mPrevLatitudesStops = new ArrayList<>();
        mPrevLongitudesStops = new ArrayList<>();
        mLocationsFiltered = new ArrayList<>();
        mActualGeoCenterPoints = new ArrayList<>();

        SessionCache sessionCache = SessionCache.getCache(mContext);

        mStopId = sessionCache.getStopId() + 1; //Get the last id stop

        resetStopData();

        if (context != null) {
            VELOCITY_THRESHOLD =
                    Double.parseDouble(context.getResources().getString(R.string.velocity_threshold));
            MIN_DURATION_VELOCITY_COMPUTATION =
                    Double.parseDouble(context.getResources().getString(R.string.min_duration_velocity_computation));
            VELOCITY_FILTERING_INTERVAL =
                    context.getResources().getInteger(R.integer.velocity_filtering_interval);
            LOCATION_FILTERING_INTERVAL =
                    context.getResources().getInteger(R.integer.location_filtering_interval);
            MAX_AREA_DISTANCE = sessionCache.getStopArea();
            MERGE_MAX_TIME_SECONDS =
                    context.getResources().getInteger(R.integer.merge_max_time);
            MERGE_MIN_INTERVAL_SECONDS = context.getResources().getInteger(R.integer.merge_interval);

            STOP_DETECTION_INTERVAL_SECONDS = SessionCache.getCache(mContext).getStopTime() * 60;
        }

        mStopClassifier = new StopClassifier(context, sessionCache.getmKnownStopArea());
    }

    /**
     * Closes the current stop and starts a blank one; the closed stop and its coordinates become
     * the previous ones, replacing any older previous stop.
     */
    private void resetStopData() {
        mPrevStop = mDrivinStop; //guardo el stop anterior para mandarlo a mergear si es el caso

        // guardo en prev el vector con los puntos del anterior y limpio el actual
        mPrevLatitudesStops.clear();
        mPrevLongitudesStops.clear();
        mPrevLatitudesStops.addAll(mLatitudesStops);
        mPrevLongitudesStops.addAll(mLongitudesStops);
        mLatitudesStops.clear();
        mLongitudesStops.clear();
        mActualGeoCenterPoints.clear();

        mDrivinStop = new DrivinStop(); //empiezo uno nuevo
        mIsStopped = false;
        mRequireReset = false;
        mDurationMinuts = 0;
        mLatitude = null;
        mLongitude = null;
        mIsFinal = false;
    }

    /**
     * Saves the new id at once, so numbering carries over to later detectors built from
     * SessionCache.
     */
    private void incrementStopId() {
        mStopId++;
        SessionCache.getCache(mContext).setStopId(mStopId);
    }

    /**
     * Feeds one fix with its time in milliseconds and returns the stops to send, or null. A list
     * can hold the current stop, a copy made by a merge, or both; the current stop is the live
     * mDrivinStop, which later calls keep changing.
     */
    public ArrayList<DrivinStop> detectNextStop(Location location, Double time) {
        drivinStopArrayList = new ArrayList<>();
        time = time / 1000; //seconds

        mLocations.add(location);
        mTimestamps.add(time);
        mLocationsFiltered.add(filterLocations());
        // Removing before adding keeps at most nine smoothed fixes in the center window.
        if (mActualGeoCenterPoints.size() > 8) {
            mActualGeoCenterPoints.remove(0);//mantengo una ventana acotada de los ultimos puntos
        }
        mActualGeoCenterPoints.add(filterLocations());
        mActualGeoCenterLocation = getCenterLocations(mActualGeoCenterPoints);
        // Null until two smoothed fixes lie more than MIN_DURATION_VELOCITY_COMPUTATION apart;
        // then the whole block is skipped and the call returns null.
        Double velocity = computeVelocity();

        if (velocity != null) {
            mVelocities.add(velocity);
            if (mLocations.size() > PTS_KEPT) {
                // Keep a limited number of data points
                mLocations.remove(0);
                mTimestamps.remove(0);
                mVelocities.remove(0);
                mLocationsFiltered.remove(0);
            }

            velocity = filterVelocity();
            boolean isStopped = detectStop(velocity);

            // A reset requested on the previous call takes effect before this fix is applied, so
            // this fix can start a fresh stop.
            if (mRequireReset) resetStopData();

            Log.i(TAG, getPointAsString(location, velocity));

            if (mIsStopped) {

                if (isStopped) { //Continue in the same stop
                    mIsStopped = true;
                    updateStop(location, time);
                    updateDrivinStop(false);

                    if (!mNeedMerge) { //If mNeedmMerge false then no merge between stops
                        mPrevStop = null;
                        mNeedMerge = true;
                    }

                    // Merge stops if they are close in space and time
                    if (time - mLastUpdateTimestamp >= MERGE_MIN_INTERVAL_SECONDS &&
                            needMerge()) {
                        // Merging is tried only once MERGE_MIN_INTERVAL_SECONDS have passed since
                        // the last sent update; needMerge may also discard a stale mPrevStop.
                        mergeStops();
                    }

                    //Detecta si la ubicacion geográfica promedio pasa la distancia "doble" al rededor del centro de la iniciales
                    if(shouldGetOutOfStop() && mActualGeoCenterPoints.size() > 6) {
                        // The center window must hold at least seven points, so a few early fixes
                        // cannot trigger an exit; the reset itself waits for the next call.
                        mRequireReset = true;
                        mIsStopped = false;
                        mNeedMerge = false; //false to restart stops
                    }
                    if (time - mLastUpdateTimestamp >= STOP_DETECTION_INTERVAL_SECONDS) { // Send update to WS
                        // The timer restarts only when an update is sent, so with a 120 s interval
                        // updates go out at most once per 120 s of fix time.
                        mLastUpdateTimestamp = time;

                        //Updates drivin stop with classify
                        updateDrivinStop(true); //Update all properties for drivinstop
                        Log.i(TAG, getStopAsString("UPDATE STOP"));


                        // The first sent update fixes the reference center used by
                        // shouldGetOutOfStop; until then no drift exit can happen.
                        if(mDrivinStop.getmInitialGeoCenterStopLocation() == null) {
                            mDrivinStop.setmInitialGeoCenterStopLocation(mDrivinStop.getLocation());//Setea el centro geografico inicial
                        }

                        drivinStopArrayList.add(mDrivinStop);
                        return drivinStopArrayList;

                    } else {
                        Log.i(TAG, getStopAsString("UPDATE STOP NOT SENT"));
                        // Without a periodic update, the list is non-empty only when a merge added
                        // its copy.
                        if (drivinStopArrayList.size() > 0) {
                            return drivinStopArrayList;
                        }
                    }

                } else { //End of stop

                    // The reset is deferred to the next call so the finished stop can still be
                    // filled in and returned here.
                    mRequireReset = true;
                    mIsStopped = false;

                    // A stop counts only if it lasted the full interval from its start; a stop
                    // from 1000 s to 1090 s with 100 s required is too short.
                    if (time - mStartTimestamp >= STOP_DETECTION_INTERVAL_SECONDS) {
                        // Valid stop
                        mIsFinal = true;
                        updateDrivinStop(true);
                        Log.i(TAG, getStopAsString("FINISH STOP"));
                        drivinStopArrayList.add(mDrivinStop);//Add final stop
                        return drivinStopArrayList;
                    } else {
                        // stop is too short
                        updateDrivinStop(false); //Without classification
                        Log.i(TAG, getStopAsString("FINISH STOP TOO SHORT"));
                        // Nothing is returned, but this object still becomes mPrevStop at the next
                        // reset and can be merged into.
                        return null;
                    }
                }

            } else {
                if (isStopped) { // Stops start
                    // The start also counts as the last update, so the first periodic update comes
                    // one full interval later.
                    incrementStopId();
                    mStartTimestamp = time;
                    mLastUpdateTimestamp = mStartTimestamp;
                    updateStop(location, time);
                    updateDrivinStop(true);//Update drivein properties to statr one stop
                    Log.i(TAG, getStopAsString("NEW STOP"));
                    mIsStopped = true;

                } else { //Go driven
                    Log.i(TAG, getStopAsString("DRIVING"));

                }
            }
        }

        return null;
    }

    /**
     * Copies the current stop's fields with duration 0.0 and a true flag, for sending alongside a
     * merge. It returns null for a stop shorter than the interval; 1.5 min is 90 s, which is below
     * 100 s.
     */
    private DrivinStop makeStopTodelete() {

        if (mDrivinStop.getDuration() * 60 < STOP_DETECTION_INTERVAL_SECONDS) { //la parada es muy corta
            return  null;
        } else {
            return new DrivinStop(mDrivinStop.getOrganizationId(),mDrivinStop.getRouteId(),mDrivinStop.getStopId(),
                    mDrivinStop.getLatitude(),mDrivinStop.getLongitude(),mDrivinStop.getDuration(),
                    mDrivinStop.getStartTimestamp(),mDrivinStop.getAddressScenariosIds(),mDrivinStop.getOrdersIds(),
                    mDrivinStop.getIsFinalStop(), mDrivinStop.getmEventsTimeArrayList(),
                    mDrivinStop.getManual(), 0.0, true, mDrivinStop.getmType());
        }

    }

    /**
     * True when the recent center lies more than twice MAX_AREA_DISTANCE from the initial center,
     * for example beyond 600 m with a 300 m area. It is false while no initial center is set.
     */
    private boolean shouldGetOutOfStop() {
        boolean is_exit = false;
        if (mDrivinStop.getmInitialGeoCenterStopLocation() != null) {
            float distance =
                    mActualGeoCenterLocation.distanceTo(mDrivinStop.getmInitialGeoCenterStopLocation());
            int distanceToExitStop = MAX_AREA_DISTANCE * 2;
            if (distance > distanceToExitStop) {
                is_exit = true;
            }
            Log.i(TAG, "shouldGetOutOfStop: "+" Distance between centers: " + distance + ", Distance to get out: " +
                    distanceToExitStop+" EXIT: "+is_exit);
        }
        return is_exit;
    }

    /**
     * Arithmetic mean of latitudes and longitudes; the caller always passes a non-empty list, and
     * an empty one would give NaN.
     */
    private Location getCenterLocations(ArrayList<Location>
                                                mActualGeoCenterPoints) {
        double acc_x = 0.0;
        double acc_y = 0.0;
        double divisor = 0.0;
        for (Location location : mActualGeoCenterPoints) {
            acc_x += location.getLatitude();
            acc_y += location.getLongitude();
            divisor++;
        }
        Location center_loc = new Location("");
        center_loc.setLatitude(acc_x / divisor);
        center_loc.setLongitude(acc_y / divisor);
        return center_loc;
    }

    /**
     * Averages the newest fix with older ones walking backwards. The running duration adds each
     * point's age from the newest time, and the walk stops at the first point that pushes it past
     * LOCATION_FILTERING_INTERVAL. With times 0, 20 and 40 and a 60 s interval, the sums are 20
     * and then 60, so all three fixes are averaged.
     */
    private Location filterLocations() {
        // Filter locations over the location filtering interval
        double t0 = mTimestamps.get(mTimestamps.size() - 1);
        double latitude = mLocations.get(mLocations.size() - 1).getLatitude();
        double longitude = mLocations.get(mLocations.size() - 1).getLongitude();
        double divisor = 1;
        if (mLocations.size() >= 2) {
            double duration = 0;
            int i = mLocations.size() - 2;
            while (i >= 0) {
                duration += t0 - mTimestamps.get(i);
                if (duration <= LOCATION_FILTERING_INTERVAL) {
                    latitude += mLocations.get(i).getLatitude();
                    longitude += mLocations.get(i).getLongitude();
                    divisor++;
                } else {
                    break;
                }
                i--;
            }
        }
        Location filteredLoc = new Location("");
        filteredLoc.setLatitude(latitude / divisor);
        filteredLoc.setLongitude(longitude / divisor);
        return filteredLoc;
    }

    /**
     * mLocationsFiltered and mTimestamps have the same length, so the same indexes address both.
     * Two fixes 1 s apart with a 1 s minimum give null.
     */
    private Double computeVelocity() {
        // Compute velocity over the past bit
        if (mLocationsFiltered.size() >= 2 && mTimestamps.size() >= 2) {
            double distance = mLocationsFiltered.get(mLocationsFiltered.size() - 1).
                    distanceTo(mLocationsFiltered.get(mLocationsFiltered.size() - 2));
            double duration = mTimestamps.get(mLocationsFiltered.size() - 1) - mTimestamps.get(mLocationsFiltered.size() - 2);
            if (duration > MIN_DURATION_VELOCITY_COMPUTATION) {
                return distance / duration;
            }
        }
        return null;
    }

    private Double filterVelocity() {
        // Filter velocity over the velocity filtering interval (all measurements
        // are weighted the same)
        double t0 = mTimestamps.get(mTimestamps.size() - 1);
        double velocity = mVelocities.get(mVelocities.size() - 1);
        double divisor = 1;
        if (mVelocities.size() >= 2) {
            double duration = 0;
            int i = mVelocities.size() - 2;
            while (i >= 0) {
                // The index is shifted by the size difference to pair speeds with times; with 10
                // times and 8 speeds, speed i pairs with time i+2.
                duration += t0 - mTimestamps.get(i + mTimestamps.size() - mVelocities.size());
                if (duration <= VELOCITY_FILTERING_INTERVAL) {
                    velocity += mVelocities.get(i);
                    divisor++;
                } else {
                    break;
                }
                i--;
            }
        }
        return velocity / divisor;
    }

    /**
     * Strictly below the threshold counts as stopped, so a speed exactly at it is moving.
     */
    private boolean detectStop(Double velocity) {
        if (velocity == null) {
            // Do not update
            return mIsStopped;
        }
        return velocity < VELOCITY_THRESHOLD;
    }

    private void updateStop(Location location, double time) {
        // Update current stop (add new location and time)
        mLongitudesStops.add(location.getLongitude());
        mLatitudesStops.add(location.getLatitude());
        // A fix at 1300 s in a stop that started at 1000 s gives 5 minutes.
        mDurationMinuts = ((time - mStartTimestamp) / 60);
    }

    /**
     * The gap runs from the previous stop's end (start plus minutes times 60) to the current
     * start. A previous stop starting at 1000 s and lasting 5 min ends at 1300 s; a current start
     * of 1600 s gives 300 s, which merges under a 600 s limit if the stops lie within
     * MAX_AREA_DISTANCE. A gap over the limit discards mPrevStop.
     */
    private boolean needMerge() {
        boolean merge = false;
        if (mPrevStop != null && mDrivinStop != null) {
            double distance = mPrevStop.getLocation().
                    distanceTo(mDrivinStop.getLocation());
            double time = mDrivinStop.getStartTimestamp() - (mPrevStop.getStartTimestamp() + mPrevStop.getDuration() * 60);
            if (time > MERGE_MAX_TIME_SECONDS) { //actual - el prev
                mPrevStop = null; //demasiado antiguo para mergear
            }

            if (distance <= MAX_AREA_DISTANCE &&
                    time <= MERGE_MAX_TIME_SECONDS) {
                merge = true;
            }
        }
        return merge;
    }

    /**
     * Folds the current stop into mPrevStop. The copy from makeStopTodelete goes into the returned
     * list first; the current stop then takes the previous stop's id, start, initial center and
     * points, so the merged record spans both.
     */
    private void mergeStops() {

        DrivinStop toDeleteStop = makeStopTodelete();
        if(toDeleteStop != null) {
            drivinStopArrayList.add(toDeleteStop);
        }

        // Total minutes from the previous start to the current end: starts at 1000 s and 1600 s
        // plus a 2 min current duration give 10 + 2 = 12.
        double duration = ((mDrivinStop.getStartTimestamp() -
                mPrevStop.getStartTimestamp()) / 60) + mDrivinStop.getDuration();
        updateLatitudeLongitude();

        // Duration-weighted mean of the two positions: durations 5 and 2 give the current stop
        // weight 2/7 and the previous stop 5/7.
        double proportionActual = mDrivinStop.getDuration() /
                (mPrevStop.getDuration() + mDrivinStop.getDuration());
        double proportionPrev = 1 - proportionActual;
        double latitude = (mDrivinStop.getLatitude() * proportionActual) +
                (mPrevStop.getLatitude() * proportionPrev);
        double longitude = (mDrivinStop.getLongitude() * proportionActual) +
                (mPrevStop.getLongitude() * proportionPrev);
        mDrivinStop.setStopId(mPrevStop.getStopId()); //tomo el id del previo
        mDrivinStop.setStartTimestamp(mPrevStop.getStartTimestamp()); //tomo el timestamp del previo
        mDrivinStop.setDuration(duration);
        mDrivinStop.setLatitude(latitude);
        mDrivinStop.setLongitude(longitude);
        mDrivinStop.setmPodStop(mPrevStop.getIsFinalStop());
        mDrivinStop.setmInitialGeoCenterStopLocation(mPrevStop.getmInitialGeoCenterStopLocation());
        mDrivinStop.setDelete(false);

        // The tracker fields are overwritten too, so later updateDrivinStop calls keep the merged
        // id and start.
        mDurationMinuts = duration;
        mStartTimestamp = mPrevStop.getStartTimestamp();
        mStopId = mPrevStop.getStopId();
        mLatitude = latitude;
        mLongitude = longitude;

        // Later medians then cover the points of both stops.
        mLatitudesStops.addAll(mPrevLatitudesStops);
        mLongitudesStops.addAll(mPrevLongitudesStops);

        mPrevLatitudesStops.clear();
        mPrevLongitudesStops.clear();

        mPrevStop = null;
        Log.i(TAG, getStopAsString("MERGE WITH PREVIOUS STOP, ID MERGED"));
    }


    /**
     * Copies the tracker fields into mDrivinStop. With classify, addresses and event times are
     * copied only when the classifier matches the cached address list, while the type is set in
     * either case.
     */
    private void updateDrivinStop(boolean classify) {
        mDrivinStop.setStopId(mStopId);
        updateLatitudeLongitude();
        mDrivinStop.setLatitude(mLatitude);
        mDrivinStop.setLongitude(mLongitude);
        mDrivinStop.setDuration(mDurationMinuts);
        mDrivinStop.setStartTimestamp(mStartTimestamp);
        mDrivinStop.setIsFinalStop(mIsFinal);
        if (classify) {
            if (mStopClassifier.computeKnownStops(mDrivinStop, SessionCache.getCache
                    (mContext).getAddressList() )) {
                mDrivinStop.setAddressScenariosIds(mStopClassifier.getAddressScenariosIds());
                mDrivinStop.setEventsTimeArrayList(mStopClassifier.getmEventsTimeArrayList());
            }

            mDrivinStop.setmType(mStopClassifier.getType_stop());
        }

    }

    private void updateLatitudeLongitude() {
        // Choose median (robust to outliers)
        mLatitude = getMedian(mLatitudesStops);
        mLongitude = getMedian(mLongitudesStops);
    }

    /**
     * Sorts the given list in place, which reorders the stop coordinate lists. An even count
     * returns the lower middle value, so four values give the second smallest; an empty list makes
     * get(0) throw.
     */
    public double getMedian(ArrayList<Double> values) {
        if (values.size() > 1) {
            Collections.sort(values);
            int middle = values.size() / 2;
            // For an even count choose the lower middle value
            if (values.size() % 2 == 0) {
                middle--;
            }
            return values.get(middle);
        } else {
            return values.get(0);
        }
    }

    private String getStopAsString(String event) {
        // A null latitude or longitude after a reset is printed as null by the formatter.
        return String.format("%s [%d] - Lat: %.7f, Lng: %.7f, duration: %.2f, %.0f",
                event, mStopId, mLatitude, mLongitude, mDurationMinuts, mStartTimestamp);
    }

    private String getPointAsString(Location location, double velocity) {
        return String.format("NEW POINT - Lat: %.7f, Lng: %.7f, velocity: %.3f, " +
                        "accuracy: %.3f", location.getLatitude(),
                        location.getLongitude(), velocity, location.getAccuracy());
    }

}
