/*
 * Fetches network time once from the host in the ntp_host resource, then extrapolates the current
 * time from the elapsed-realtime clock. After a successful reply, initialize does nothing. On
 * error the state is left as it was, so a later call tries again. The flag is set inside the
 * SntpClient callback, so isInitialized can only be true once that listener has run.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.os.SystemClock;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.exceptions.NtpException;

@Deprecated
public class NtpTime {

    private static boolean sInitialized;
    private static long sNtpTime;
    private static long sNtpTimeReference;

    public static void initialize(Context context) {

        if (sInitialized) {
            return;
        }

        String ntpHost = context.getString(R.string.ntp_host);
        new SntpClient().requestTime(ntpHost, 10000, new SntpClient.SntpListener() {
            @Override
            public void onNtpTimeReceived(long ntpTime, long ntpTimeReference, long roundTripTime) {
                sNtpTime = ntpTime;
                sNtpTimeReference = ntpTimeReference;
                sInitialized = true;
            }

            @Override
            public void onNtpError() {
            }
        });
    }

    public static boolean isInitialized() {
        return sInitialized;
    }

    private static long getTime() throws NtpException {
        if (!sInitialized) {
            throw new NtpException();
        }

        // sNtpTimeReference is the elapsed-realtime reading paired with sNtpTime. For example,
        // 5000 ms elapsed since then adds 5000 to the stored time.
        long now = SystemClock.elapsedRealtime();
        long clockOffset = now - sNtpTimeReference;
        return sNtpTime + clockOffset;
    }

}
