/*
 * Keeps per-route driving state across app restarts. The recorded path is a list of point
 * segments, written to one serialized file per route id. A timer value goes to private shared
 * preferences keyed by the route description, and the presence of that key is what marks a route
 * as started. Files are written through the inherited background save, and
 * clearCacheOfRoutesNotInList removes files for routes the caller no longer lists.
 */
package com.evnetra.drivin.app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.evnetra.drivin.app.model.Route;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class RouteCache extends AbstractCache {

    private static final String PREFERENCES = "started_routes.preferences";
    private static final String ROUTE_CACHE_FOLDER = "routes";
    private static final String ROUTE_PATH_FORMAT = "route_%d.cache";

    private static RouteCache sCache = null;

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public static synchronized RouteCache getCache(Context context) {
        if (sCache == null) {
            sCache = new RouteCache(context);
        }
        return sCache;
    }

    public RouteCache(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no file exists for the route, and also when the file cannot be read, since
     * load swallows failures. The outer list holds path segments and each inner list holds their
     * points.
     */
    @Nullable
    public CopyOnWriteArrayList<CopyOnWriteArrayList<SerializableLatLng>> getRoutePoints(@NonNull Route route) {
        if (getRouteCacheFile(route).exists()) {
            return (CopyOnWriteArrayList<CopyOnWriteArrayList<SerializableLatLng>>) load(getRouteCacheFile(route));
        } else {
            return null;
        }
    }

    public void setRoutePoints(@NonNull Route route, CopyOnWriteArrayList<CopyOnWriteArrayList<SerializableLatLng>> pathPoints) {
        // The write happens in the background, so a getRoutePoints call made right after this may
        // still read the previous file. Passing null deletes the route's file.
        save(pathPoints, getRouteCacheFile(route));
    }

    public void setRouteTimer(Route route, long timeInMillis) {
        mSharedPreferences.edit().putLong(route.getDescription(), timeInMillis).apply();
    }

    public long getRouteTimer(Route route) {
        // Returns 0 for a route that has never had a timer set.
        return mSharedPreferences.getLong(route.getDescription(), 0);
    }

    public boolean isRouteStarted(Route route) {
        // A route counts as started once setRouteTimer has stored any value for its description,
        // including 0.
        return mSharedPreferences.contains(route.getDescription());
    }

    private File getRouteCacheFile(Route route) {
        // Locale.US keeps the id in ASCII digits, so a route with id 42 maps to
        // routes/route_42.cache under the app's private files directory.
        String fileName = String.format(Locale.US, ROUTE_PATH_FORMAT, route.getId());
        File fileDirectory = new File(mContext.getFilesDir(), ROUTE_CACHE_FOLDER);
        // Creates the folder on demand so later writes into it can succeed; when the folder
        // already exists, the ignored result changes nothing.
        fileDirectory.mkdirs();
        File file = new File(fileDirectory, fileName);
        return file;
    }

    public void clearCacheOfRoutesNotInList(List<Route> routeList) {
        boolean isFileForDeletion;
        File deviceCacheFolder = new File(mContext.getFilesDir(), ROUTE_CACHE_FOLDER);
        // listFiles returns null when the folder does not exist yet, which the check below treats
        // as nothing to clear.
        File[] savedFiles = deviceCacheFolder.listFiles();

        if (savedFiles != null) {
            for (File file : savedFiles) {
                isFileForDeletion = true;
                for (Route route : routeList) {
                    // The expected name is rebuilt with the same format as getRouteCacheFile, so
                    // only exact matches are kept. With an empty routeList, every file in the
                    // folder is deleted.
                    String name = String.format(Locale.US, ROUTE_PATH_FORMAT, route.getId());
                    if (file.getName().equals(name)) {
                        isFileForDeletion = false;
                        break;
                    }
                }
                if (isFileForDeletion) {
                    file.delete();
                }
            }
        }
    }

    /**
     * A point of a recorded path that can be written both to the serialized route file and to a
     * Parcel. The timestamp stays 0 when the two-argument constructor is used.
     */
    public static class SerializableLatLng implements Serializable, Parcelable {
        private double mLatitude;
        private double mLongitude;
        private long mLocationTimestamp;

        public static final Creator<SerializableLatLng> CREATOR = new Creator<SerializableLatLng>() {
            @Override
            public SerializableLatLng createFromParcel(Parcel in) {
                return new SerializableLatLng(in);
            }

            @Override
            public SerializableLatLng[] newArray(int size) {
                return new SerializableLatLng[size];
            }
        };

        public SerializableLatLng(double latitude, double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        public SerializableLatLng(double latitude, double longitude, long timestamp) {
            mLatitude = latitude;
            mLongitude = longitude;
            mLocationTimestamp = timestamp;
        }

        /**
         * Reads fields in the same order writeToParcel writes them: latitude, longitude, then
         * timestamp. Changing one order without the other corrupts unparcelled points.
         */
        protected SerializableLatLng(Parcel in) {
            mLatitude = in.readDouble();
            mLongitude = in.readDouble();
            mLocationTimestamp = in.readLong();
        }

        public double getLatitude() {
            return mLatitude;
        }

        public double getLongitude() {
            return mLongitude;
        }

        public LatLng getLatLng() {
            return new LatLng(mLatitude, mLongitude);
        }

        public long getmLocationTimestamp() {
            return mLocationTimestamp;
        }

        public void setmLocationTimestamp(long mLocationTimestamp) {
            this.mLocationTimestamp = mLocationTimestamp;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(mLatitude);
            dest.writeDouble(mLongitude);
            dest.writeLong(mLocationTimestamp);
        }
    }
}
