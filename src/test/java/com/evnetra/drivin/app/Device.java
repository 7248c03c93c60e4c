package com.evnetra.drivin.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evnetra.drivin.app.Retrofit.ApiClient;
import com.evnetra.drivin.app.model.database.Database;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.services.SyncService;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.RouteCache;
import com.evnetra.drivin.app.session.ScenarioCache;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.session.SettingsCache;
import com.evnetra.drivin.app.utils.MapViewManager;
import com.evnetra.drivin.stub.StubServer;

import org.robolectric.Robolectric;
import retrofit2.Retrofit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * The device the app runs on in the start and the tests: the stub server up, the permissions a user
 * grants, an IMEI, the launcher intent fired, and each activity the app starts brought up in turn.
 */
public class Device {

    public static Activity sCurrent;

    private static final Class<?>[] SINGLETONS = {SessionCache.class, SettingsCache.class, RouteCache.class,
            ScenarioCache.class, NetworkManager.class, Database.class, ApiClient.class};

    /** The app's singletons start empty, as in a new process: what they held must come back from storage. */
    public static void newProcess() {
        try {
            for (Class<?> type : SINGLETONS) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && (field.getType() == type || field.getType() == Retrofit.class)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        ReflectionHelpers.setStaticField(SyncService.class, "sSyncAdapter", null);
        ReflectionHelpers.setStaticField(MapViewManager.class, "mLastL", null);
        ReflectionHelpers.setStaticField(TrackingService.class, "sStartTime", 0L);
    }

    public static Activity start() {
        newProcess();
        StubServer.start();
        StubServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return open(launcher);
    }

    /** Logs in from the login screen as a user would; returns the screen that follows. */
    public static Activity login(String email, String password) {
        Activity login = start();
        ((EditText) login.findViewById(R.id.edit_username)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.layout_login).performClick();
        waitFor(() -> follow() != login);
        return sCurrent;
    }

    /** Brings up the activity an intent names, then follows every activity it starts. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            sCurrent = Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return follow();
    }

    /** Runs the main looper and brings up the activities started meanwhile; returns the one on top. */
    public static Activity follow() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null || next.getComponent() == null ? sCurrent : open(next);
    }

    /** Runs the main looper until the condition holds, while network and worker threads answer. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000; // past a blocking request left waiting by an earlier test (30 s)
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The screen as a user sees it: the activity, its title and its visible texts. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getSimpleName() + " | " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    public static File screenshot(Activity activity, File dir) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        dir.mkdirs();
        File file = new File(dir, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
