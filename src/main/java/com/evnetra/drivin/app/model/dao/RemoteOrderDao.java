/*
 * Marks a chosen set of cached orders, and every product on them, with a new status while the app
 * is offline. Each edited order and product gets the current time, and each order also gets the
 * last known position, speed and accuracy from the session cache. The caller must register a
 * listener with setListener before calling updateOrdersByStatus, because that method calls it
 * right after the edited list is written back to the cache.
 */
package com.evnetra.drivin.app.model.dao;

import android.content.Context;

import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Product;
import com.evnetra.drivin.app.model.Vehicle;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.SessionCache;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class RemoteOrderDao {

    /**
     * Called by updateOrdersByStatus once the edited orders have been stored in the session cache.
     */
    public interface onUpdateComplete {
        public void onOrderUpdateOffline();
    }

    public onUpdateComplete mListener;

    Context mContext;

    public RemoteOrderDao (Context context) {
        this.mContext = context;
    }

    public void setListener(onUpdateComplete listener) {
        this.mListener = listener;
    }

    /**
     * Applies the status to each listed order in the session cache list, not to a copy, and then
     * writes that list back.
     */
    public void updateOrdersByStatus (List<Integer> orders, String status, Vehicle vehicle, int rejectionReasonId) {

        SessionCache cache =   SessionCache.getCache(this.mContext);
        ArrayList<Orden> ordenList = cache.getOrdenList();
        int orden_status_id;
        // Epoch milliseconds as a decimal string. One value is shared by every order and product
        // edited in this call, so they all carry the same edit time.
        String timestamp = String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
        // When the cache holds no last location, orders are still stamped, with position 0.0/0.0
        // and location timestamp 0.
        double lat = 0.0;
        double lng = 0.0;
        long mLocationTimestamp = 0;
        RouteCache.SerializableLatLng serializableLatLng = cache.getLastLocation();
        if (serializableLatLng != null){
            lat = serializableLatLng.getLatitude();
            lng = serializableLatLng.getLongitude();
            mLocationTimestamp =serializableLatLng.getmLocationTimestamp();
        }
        for (Orden order : ordenList) {
            // Only the orders whose ids were passed change.
            if (!orders.contains(order.getId())) continue;
            // A reason id of 0 is stored as null. For example, passing 7 stores 7 on the order and
            // on each of its products below.
            order.setReason_id(rejectionReasonId == 0 ? null : rejectionReasonId);
            // status id 4 for a rejected order, 2 otherwise
            if(status.equals("reject"))
            {
                orden_status_id = 4;
            }
            else
            {
                orden_status_id = 2;
            }
            order.setOrder_status_id(orden_status_id);
            order.setEditedTimestamp(timestamp);
            order.setLatitude(lat);
            order.setLongitude(lng);
            // Speed and accuracy come from the cache, not from the location object above, and are
            // read again for each matching order.
            double speed = cache.getmLastSpeed();
            float accuracy =cache.getmLastAccuracy();
            order.setmSpeed(speed);
            order.setmAccuracy(accuracy);
            order.setmLocationTimestamp(mLocationTimestamp);
            for (Product product : order.getProductos()) {
                product.setReasonId(rejectionReasonId == 0 ? null : rejectionReasonId);
                product.setStatus_id(orden_status_id);
                // Only status 2 records the full ordered units as delivered; status 4 records 0. A
                // product of 12 units gets 12 or 0.
                int delivered_units = 0;
                if(orden_status_id == 2)
                {
                    delivered_units = product.getUnits();
                }
                product.setDelivered_units(delivered_units);
                product.setEditedTimestamp(timestamp);
            }
        }
        // The orders were edited in place, so this stores the same list object back to persist
        // those edits.
        cache.setOrdenList(ordenList);
        // Not null-checked, so setListener must have been called first.
        mListener.onOrderUpdateOffline();
    }


}
