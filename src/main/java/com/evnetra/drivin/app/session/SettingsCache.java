package com.evnetra.drivin.app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * Keeps the server clock. The time the server sent is stored with the elapsedRealtime of that
 * moment, so the clock keeps running from it whatever the device's own clock says.
 */
public class SettingsCache extends AbstractCache {

    private static final String PREFERENCES = "settings.preferences";
    private static final String KEY_SERVER_TIME = "server_time";
    private static final String KEY_SERVER_TIME_REFERENCE = "server_time_reference";
    private static final String KEY_BOOT_COUNT = "boot_count";

    private static SettingsCache sCache = null;

    private SharedPreferences mSharedPreferences;
    private long mServerTime;
    private long mServerTimeReference;
    private int mBootCount;

    public static synchronized SettingsCache getCache(Context context) {
        if (sCache == null) {
            sCache = new SettingsCache(context);
        }
        return sCache;
    }

    public SettingsCache(Context context) {
        mSharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mServerTime = mSharedPreferences.getLong(KEY_SERVER_TIME, 0);
        mServerTimeReference = mSharedPreferences.getLong(KEY_SERVER_TIME_REFERENCE, 0);
        mBootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        if (mSharedPreferences.getInt(KEY_BOOT_COUNT, -1) != mBootCount) {
            mServerTime = 0;
        }
    }

    /**
     * @param serverTime the server time in epoch milliseconds
     */
    public void setServerTime(long serverTime) {
        mServerTime = serverTime;
        mServerTimeReference = SystemClock.elapsedRealtime();
        mSharedPreferences.edit()
                .putLong(KEY_SERVER_TIME, mServerTime)
                .putLong(KEY_SERVER_TIME_REFERENCE, mServerTimeReference)
                .putInt(KEY_BOOT_COUNT, mBootCount)
                .apply();
    }

    /**
     * The server time now, in epoch milliseconds, or 0 when it is unknown. A stored time from
     * before a reboot is unknown, because elapsedRealtime started again.
     */
    public long getServerTime() {
        long now = SystemClock.elapsedRealtime();
        if (mServerTime == 0 || now < mServerTimeReference) {
            return 0;
        }
        return mServerTime + (now - mServerTimeReference);
    }
}
