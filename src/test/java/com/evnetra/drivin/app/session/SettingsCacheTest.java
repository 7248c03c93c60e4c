/*
 * Checks that SettingsCache's server time keeps advancing with the device clock from a stored
 * value, both in the same instance and in a new one that reads it back.
 */
package com.evnetra.drivin.app.session;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsCacheTest {

    @Test
    public void serverClockKeepsRunningFromTheServerValue() {
        Context context = RuntimeEnvironment.getApplication();
        SettingsCache cache = new SettingsCache(context);
        assertEquals(0, cache.getServerTime());

        cache.setServerTime(1700000000000L);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // The stored 1700000000000 plus the 5 s advanced gives 1700000005000.
        assertEquals(1700000005000L, cache.getServerTime());

        // A new instance reads the stored value back and keeps running with it.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Seven seconds after the store in all: 1700000000000 + 7000.
        assertEquals(1700000007000L, new SettingsCache(context).getServerTime());
    }
}
