/*
 * Defines the content URIs, MIME types and column names that the content provider and its callers
 * share. Every URI starts from getBaseContentUri, which reads the authority from a string resource
 * and so needs a Context. LOCATION, ACCEL and ROTATION each append their PATHS segment to that
 * base. Each of these table classes implements its column interface, so callers can write
 * LOCATION.LATITUDE or ACCEL.ACCEL_X directly. The other column interfaces and OrdenEntry only
 * hold names and have no URI of their own here.
 */
package com.evnetra.drivin.app.model.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.evnetra.drivin.app.R;

public class DrivinContract {

    public static Uri getBaseContentUri(Context context){
        return Uri.parse("content://" + context.getString(R.string.drivin_content_authority));
    }

    public interface PATHS {
        String ACCEL = "accel";
        String LOCATION = "location";
        String ROTATION = "rotation";
    }

    /** The Location Provider columns. */
    public interface LOCATION_COLUMNS {

        String LONGITUDE = "lng";

        String LATITUDE = "lat";

        String ACCURACY = "accuracy";

        String SPEED = "speed";

        String HEADING = "heading";

        /**
         * The constant name and the stored column name differ here (driving_confidence), so
         * queries should always go through the constant.
         */
        String ACTIVITY_CONFIDENCE = "driving_confidence";

        String ACCELERATION = "acceleration";

        String BATTERY_LEVEL = "battery_level";

        String SERVER_SYNCED = "ntp";

        String SCENARIO_TOKEN = "scenario_token";

        String VEHICLE_ID = "vehicle_id";

        String ORGANIZATION_ID = "organization_id";

        String ACTIVE = "active";

        String ROUTE_ID = "route_id";

        String EVENTS = "events";

        String TIMESTAMP = "timestamp";
    }

    /**
     * Groups the location table's URI builder and MIME types. Implementing LOCATION_COLUMNS
     * exposes its column names as LOCATION.<NAME>.
     */
    public static class LOCATION implements LOCATION_COLUMNS{

        /**
         * Directory MIME type (vnd.android.cursor.dir/...) that the provider's getType returns for
         * the location path.
         */
        public static final String CURSOR_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.evnetra.drivin.location";

        /**
         * Single-row MIME type. The provider's getType does not return it, because its matcher
         * registers no per-row path.
         */
        public static final String ROW_CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.evnetra.drivin.location";


        public static Uri getContentUri(Context context){
            return DrivinContract.getBaseContentUri(context).buildUpon().appendPath(DrivinContract.PATHS.LOCATION).build();
        }
    }

    /** The acceleration columns. */
    public interface ACCEL_COLUMNS {

        /**
         * The x, y, z, fleet_id and timestamp names repeat in ROTATION_COLUMNS, but they live in
         * separate tables, so the names do not clash.
         */
        String ACCEL_X = "x";

        String ACCEL_Y = "y";

        String ACCEL_Z = "z";

        String FLEET_ID = "fleet_id";

        String TIMESTAMP = "timestamp";
    }

    /**
     * Same pattern as LOCATION: the URI ends in the accel segment and the MIME subtype ends in
     * acceleration.
     */
    public static class ACCEL implements ACCEL_COLUMNS{

        public static final String CURSOR_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.evnetra.drivin.acceleration";

        public static final String ROW_CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.evnetra.drivin.acceleration";

        public static Uri getContentUri(Context context){
            return DrivinContract.getBaseContentUri(context).buildUpon().appendPath(DrivinContract.PATHS.ACCEL).build();
        }
    }

    /** The rotation columns. */
    public interface ROTATION_COLUMNS {

        String ROTATION_X = "x";

        String ROTATION_Y = "y";

        String ROTATION_Z = "z";

        String FLEET_ID = "fleet_id";

        String TIMESTAMP = "timestamp";
    }

    /**
     * Same pattern as ACCEL, with the rotation path segment and MIME subtype.
     */
    public static class ROTATION implements ROTATION_COLUMNS{

        public static final String CURSOR_CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.com.evnetra.drivin.rotation";

        public static final String ROW_CONTENT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.com.evnetra.drivin.rotation";

        public static Uri getContentUri(Context context){
            return DrivinContract.getBaseContentUri(context).buildUpon().appendPath(DrivinContract.PATHS.ROTATION).build();
        }
    }

    /** Event columns */
    public interface EVENT_COLUMNS {

        /**
         * This and the following column interfaces have no table class or URI in this contract, so
         * the provider's matcher cannot reach them through a path.
         */
        String ORGANIZATION_ID = "organization_id";

        String VEHICLE_ID = "vehicle_id";

        String ROUTE_ID = "route_id";

        String ADDRESS_SCENARIO_ID = "address_scenario_id";

        String EVENT_TYPE_ID = "event_type";

        String LONGITUDE = "lng";

        String LATITUDE = "lat";

        String DURATION = "duration";

        String TIMESTAMP = "timestamp";
    }

    /** Storing the stops information. */
    public interface STOP_COLUMNS {
        /**
         * STOP_ID holds the same column name as EVENT_COLUMNS.EVENT_TYPE_ID, so a stop's id and an
         * event's type are both read from an event_type column.
         */
        String STOP_ID = "event_type";
        String IS_FINAL_STOP = "is_final_stop";
        String ORGANIZATION_ID = "organization_id";
        String ADDRESS = "address";
        String ADDRESS_SCENARIO_ID = "address_scenario_id";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String TIMESTAMP = "timestamp";
        String DURATION = "duration";
        String VEHICLE_ID = "vehicle_id";
        String ROUTE_ID = "route_id";
        String DISTANCETOPOD = "distancetopod";
        String TYPE = "typestop";
        String ORDER_ID = "order_id";
        String EVENTS = "events";
        String MANUAL = "manual";
        String DELETE = "deletestop";
    }

    /** Storing the Delivery point information. */
    public interface DELIVERY_COLUMNS {
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String TIMESTAMP = "timestamp";
        String VEHICLE_ID = "vehicle_id";
        String ROUTE_ID = "route_id";
        String DESCRIPTION = "description";
        String ORGANIZATION_ID = "organization_id";
        String CLIENT_NAME = "client_name";
        String ADDRESS = "address";
    }

    /** Storing scenario historical data. */
    public interface HISTORICAL_DATA_COLUMNS {
        String SCENARIO_ID = "scenario_id";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String TIMESTAMP = "timestamp";
    }

    /**
     * POD data.
     */
    public interface POD_DATA_COLUMNS {
        String SCENARIO_ID = "scenario_id";
        String OBJECT_ID = "object_id";
        String TYPE = "type";
        String LATITUDE = "lat";
        String LONGITUDE = "lng";
        String TIMESTAMP = "timestamp";
        String COMMENT = "comment";
        String SIGNATURE = "signature";
        String IMAGES = "images";
        String CLOSED = "closed";
        String STATUS_ID = "status_id";
    }

    //===================================
    //             Entries
    //===================================

    /**
     * Storing the orden.
     */
    public static final class OrdenEntry implements BaseColumns {
        /**
         * ID of the Order.
         */
        public static final String COLUMN_ORDEN_ID = "orden_id";

        /**
         * The status of the order.
         */
        public static final String COLUMN_ORDER_STATUS_ID = "orden_status_id";

        /**
         * This holds the estimated delivery time of the order.
         */
        public static final String COLUMN_ORDER_DELIVERY_TIME = "delivery_time";

        /**
         * This holds the priority of the order.
         */
        public static final String COLUMN_ORDER_PRIORITY = "priority";

        /**
         * Table name for order rows. The _ID and _COUNT column names come from BaseColumns.
         */
        public static final String TABLE_NAME = "Orden";
    }

}
