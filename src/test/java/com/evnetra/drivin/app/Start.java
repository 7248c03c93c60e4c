package com.evnetra.drivin.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as Android would (README: the start command) and shows the screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity screen = Device.start();
        System.out.println(Device.describe(screen));
        System.out.println("screenshot: " + Device.screenshot(screen, new File("target/screens")));
    }
}
