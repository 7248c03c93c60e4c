package com.evnetra.drivin.app.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evnetra.drivin.app.sync.DrivinSyncAdapter;

/**
 * Hands the DrivinSyncAdapter to the sync manager. One adapter serves the whole process.
 */
public class SyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();
    private static DrivinSyncAdapter sSyncAdapter = null;

    /** True once the service has been created. */
    public static boolean called_oncreate = false;

    /** True while the sync manager is bound to the service. */
    public static boolean is_started = false;

    @Override
    public void onCreate() {
        super.onCreate();
        called_oncreate = true;
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new DrivinSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        is_started = true;
        return sSyncAdapter.getSyncAdapterBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        is_started = false;
        return super.onUnbind(intent);
    }
}
