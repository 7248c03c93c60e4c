/*
 * Recomputes an order's overall status from its products' statuses and saves the order into the
 * session cache while offline, with a fresh edit time and the last known location, speed and
 * accuracy. updateByOrder gets the status from getAddressStatus and writes the order into the
 * cached order list. It then copies that list onto the active address, flags the address for
 * update and notifies the listener if one is set.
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
import java.util.TimeZone;

public class RemoteProductDao {

    public interface onUpdateComplete {
        public void onTaskUpdateProductsOffline();
    }

    Context mContext;
    private double mLat;
    private double mLng;
    private onUpdateComplete mListener;

    public void setListener(onUpdateComplete listener) {
        this.mListener = listener;
    }

    public RemoteProductDao (Context context) {
        this.mContext = context;
    }

    /**
     * With no products, the order's own status is returned. When all products share one status,
     * that status is returned, otherwise 3. Statuses 2, 2, 2 give 2; statuses 2, 4, 2 give 3.
     */
    public int getAddressStatus(Orden order) {
        int resultStatus;
        if (order.getProductos().size() == 0) {
            return order.getOrder_status_id();
        }
        int simulatedStatus = order.getProductos().get(0).getStatus_id();
        int status = 1;
        // status 3 marks an order whose products have differing statuses
        for (Product product : order.getProductos()) {
            // Each product is compared with the one before it (the first with itself), so any
            // change between neighbours means not all statuses match.
            if (product.getStatus_id() != simulatedStatus) {
                status = 3;
            }
            simulatedStatus = product.getStatus_id();
        }
        if (status == 3) {
            resultStatus = status;
        } else {
            resultStatus = simulatedStatus;
        }
        return resultStatus;
    }

    /**
     * Only the products' edit times change here. getAddressStatus reads their statuses, so those
     * must already be set on the order's products.
     */
    public void updateByOrder ( int  productId, int reasonId,Orden order, Vehicle vehicle) {
        SessionCache cache = SessionCache.getCache(this.mContext);
        String timestamp =String.valueOf(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
        int resultStatus = getAddressStatus(order);
        for ( Product product : order.getProductos()){
            product.setEditedTimestamp(timestamp);
        }
        order.setOrder_status_id(resultStatus);
        order.setEditedTimestamp(timestamp);
        double lat = 0.0;
        double lng = 0.0;
        long mLocationTimestamp = 0;
        RouteCache.SerializableLatLng serializableLatLng = cache.getLastLocation();
        // Without a cached location, the order keeps position 0.0/0.0 and location timestamp 0.
        if (serializableLatLng != null){
            lat = serializableLatLng.getLatitude();
            lng = serializableLatLng.getLongitude();
            mLocationTimestamp =serializableLatLng.getmLocationTimestamp();
        }
        order.setLatitude(lat);
        order.setLongitude(lng);
        double speed = cache.getmLastSpeed();
        float accuracy =cache.getmLastAccuracy();
        order.setmSpeed(speed);
        order.setmAccuracy(accuracy);
        order.setmLocationTimestamp(mLocationTimestamp);

        // The order is written to the cache first and the list is read afterwards, so the active
        // address receives the list as it stands after this write.
        cache.updateOrderList(order);
        ArrayList<Orden> ordenList = cache.getOrdenList();
        // getActiveAddress must return an address here, or these two calls throw a
        // NullPointerException.
        cache.getActiveAddress().setOrders(ordenList);
        cache.getActiveAddress().setShouldUpdate(true);


        // The listener is optional here: with none set, the update still completes silently.
        if (mListener != null){
            mListener.onTaskUpdateProductsOffline();
        }
    }


}
