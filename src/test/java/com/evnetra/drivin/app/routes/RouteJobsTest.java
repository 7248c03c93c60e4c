/*
 * Robolectric tests that drive the route screen through whole user flows against an in-process
 * server whose JSON data the tests read and change directly. Nearly every test starts with
 * openRoute, whose Runnable edits that data between the login and the plan list, so the app loads
 * the changed route. The tests then act as a user would, through clicks, menu items, synthetic
 * touch drags and simulated GPS fixes, and assert both on what the views show and on what the
 * server now holds. StubServer data and the SessionCache are static state that outlives a test,
 * and the @After method lets queued background work finish first.
 */
package com.evnetra.drivin.app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DetailAddressActivity;
import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.evnetra.drivin.app.activities.SimpleOrderActivity;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.stub.StubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.woxthebox.draglistview.DragListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The route jobs, each from the app's start against the stub server: login, the plan
 * "Plan Santiago Centro", Continue, then the route screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RouteJobsTest {

    /**
     * The app's background tasks wait on answers delivered through the main looper: they are let
     * finish, so the next test's tasks don't queue behind them.
     */
    @After
    public void drainBackgroundTasks() throws InterruptedException {
        // Each round queues a marker task and waits until it has run, then sleeps and follows so
        // that answers posted to the main looper are handled; such an answer can queue further
        // tasks, which the next round drains, and three rounds is the bound used here.
        for (int round = 0; round < 3; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs its tasks one at a time in submission order, so countDown runs
            // only after every task queued ahead of it has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            Device.waitFor(() -> done.getCount() == 0);
            Thread.sleep(100);
            Device.follow();
        }
    }

    /** Logs in as the seed driver, opens today's plan and continues to its route. */
    static RoutesActivity openRoute() {
        // An empty Runnable leaves the server data as seeded.
        return openRoute(() -> { });
    }

    /** The same, with the server's data changed after the login (what another device or the office did before). */
    static RoutesActivity openRoute(Runnable server) {
        Application app = RuntimeEnvironment.getApplication();
        // The app starts the tracking service; here it does not run unless a test runs it, so
        // binding to it connects nothing, as on a device before the service is up.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TrackingService.class));
        // The activity returned here is the one shown after the login, which holds the plan list.
        Activity plans = Device.login("conductor@drivin.test", "drivin123");
        // This runs before the plan list is read, so every later request the app makes, including
        // the route load, sees the changed data.
        server.run();
        ListView list = plans.findViewById(android.R.id.list);
        // The adapter is filled asynchronously; clicking earlier would fail on getView(0) of an
        // empty or missing adapter.
        Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // A fresh row view is built for the click, so the call does not depend on the ListView
        // having laid out its children.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Device.follow is polled until it reports an activity other than the plan list, which is
        // then read from Device.sCurrent.
        Device.waitFor(() -> Device.follow() != plans);
        Activity detail = Device.sCurrent;
        detail.findViewById(R.id.layout_continue_button).performClick();
        Device.waitFor(() -> Device.follow() != detail);
        // The screen after Continue must be the route screen; any other activity fails here with a
        // ClassCastException.
        RoutesActivity routes = (RoutesActivity) Device.sCurrent;
        // runTheRoute later checks that the route's start coordinates equal this fix, -33.4570
        // latitude.
        fix(routes, -33.4570, -70.6480);
        // The list reloads the route on every resume.
        Device.waitFor(() -> !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh)).isRefreshing());
        return routes;
    }

    /** A GPS fix as the device's receiver would give it, a while after the one before. */
    static void fix(Activity activity, double lat, double lng) {
        // Advancing the main looper's clock by 20 s makes each fix arrive a while after the
        // previous one, and runs any main-thread work that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Stamping the fix with the current elapsed realtime makes it look fresh to code that
        // compares fix ages.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands the fix to the listeners registered with it for this
        // provider.
        shadowOf((LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(location);
        // Listeners may post work to the main looper; following runs it before the caller reads
        // any results.
        Device.follow();
    }

    /** The first address line of each row the route list shows, top to bottom. */
    static List<String> rows(Activity routes) {
        // Only the row views the RecyclerView has laid out are read; the tall screen in @Config is
        // what lets all six rows of the seed route be laid out at once.
        RecyclerView recycler = ((DragListView) routes.findViewById(R.id.drag_list_view)).getRecyclerView();
        // Following first lets pending adapter updates and layout passes run, so the rows reflect
        // the latest data.
        Device.follow();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++)
            out.add(((TextView) recycler.getChildAt(i).findViewById(R.id.txt_address)).getText().toString());
        return out;
    }

    /** The first address line of each address of the seed route, in the server's order. */
    static List<String> serverOrder() {
        List<String> out = new ArrayList<>();
        // Jackson's path returns a missing node rather than null, so a route without addresses
        // gives an empty list, and an address without address_1 gives an empty string.
        for (JsonNode a : StubServer.route(1001).path("addresses")) out.add(a.path("address_1").asText());
        return out;
    }

    /**
     * The same button reads Comenzar before the route is started and Finalizar after, which the
     * tests use to tell when a start has gone through.
     */
    static Button planButton(Activity routes) {
        return routes.findViewById(R.id.mButton_plan);
    }

    @Test
    public void runTheRoute() {
        RoutesActivity routes = openRoute();
        assertEquals(Arrays.asList("Av. Matta 1200", "Av. Providencia 1234", "Av. Apoquindo 4500", "San Diego 850",
                "Huérfanos 1160", "Eliodoro Yáñez 2100"), rows(routes));
        assertEquals("Comenzar", planButton(routes).getText().toString());

        planButton(routes).performClick();
        // Both conditions are polled because the server's flag and the button's text change at
        // separate moments.
        Device.waitFor(() -> StubServer.route(1001).path("is_started").asBoolean() && planButton(routes).getText().toString().equals("Finalizar"));
        assertEquals(-33.4570, StubServer.route(1001).path("start_coordinates").path("lat").asDouble(), 1e-6);
        assertTrue(SessionCache.getCache(routes).getActiveTracking());
        // getNextStartedService takes the first service start that the activity recorded, so this
        // is the service started by the click.
        Intent service = shadowOf(routes).getNextStartedService();
        assertEquals(TrackingService.class.getName(), service.getComponent().getClassName());
    }

    /** Drags a row by its handle as a finger would: down on the handle, moves to the target row, up. */
    static void drag(Activity routes, int from, int to) {
        DragListView list = routes.findViewById(R.id.drag_list_view);
        RecyclerView recycler = list.getRecyclerView();
        int[] origin = new int[2], handle = new int[2], target = new int[2];
        // dispatchTouchEvent takes coordinates relative to the DragListView, so the window
        // positions of the handle and the target row are turned into list-relative ones by
        // subtracting the list's own window position.
        list.getLocationInWindow(origin);
        View grab = recycler.getChildAt(from).findViewById(R.id.img_drag_address);
        grab.getLocationInWindow(handle);
        recycler.getChildAt(to).getLocationInWindow(target);
        // The touch lands on the handle's centre; for example, a handle 48 px high at window y 900
        // in a list at window y 200 gives y = 700 + 24 = 724.
        float x = handle[0] - origin[0] + grab.getWidth() / 2f, y = handle[1] - origin[1] + grab.getHeight() / 2f;
        float endY = target[1] - origin[1] + recycler.getChildAt(to).getHeight() / 2f;
        // One down time is shared by every event of the gesture, as a real touch sequence has.
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each a tenth of the way and 20 ms apart; from y 300 to endY 500 the third
            // move is at 360, and idling 20 ms after each lets the library's posted drag and
            // scroll steps run between moves.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + (endY - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, endY, 0));
        // The second of idle time lets the drop animation and the reorder callbacks finish before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void dragAndDropThenRecalculate() {
        // Closing 5004 on the server makes San Diego 850 a closed row before the drag.
        RoutesActivity routes = openRoute(() -> StubServer.address(5004).put("closed", true));
        // Dragging works only once this menu item has put the list into drag mode.
        shadowOf(routes).clickMenuItem(R.id.action_activate_drag);
        drag(routes, 2, 4);   // past the closed San Diego 850, which keeps its place

        // Av. Apoquindo 4500 moves from row 2 to row 4, Huérfanos 1160 moves up to row 2, and the
        // closed San Diego 850 stays in row 3.
        List<String> moved = Arrays.asList("Av. Matta 1200", "Av. Providencia 1234", "Huérfanos 1160", "San Diego 850",
                "Av. Apoquindo 4500", "Eliodoro Yáñez 2100");
        // The server holds the new order as per-address positions that match the zero-based rows
        // here: the dragged 5003 goes to 4 and the closed 5004 keeps 3.
        Device.waitFor(() -> StubServer.address(5003).path("position").asInt() == 4);
        assertEquals(3, StubServer.address(5004).path("position").asInt());
        // The list reloads after the reorder is saved, so the rows are read only once the refresh
        // has ended.
        Device.waitFor(() -> !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh)).isRefreshing());
        assertEquals(moved, rows(routes));
    }

    @Test
    public void hideAndShowClosedAddresses() {
        RoutesActivity routes = openRoute(() -> StubServer.address(5002).put("closed", true));
        // A closed address is still listed until closed ones are hidden.
        assertEquals(6, rows(routes).size());

        shadowOf(routes).clickMenuItem(R.id.action_hide_closed_orders);
        assertEquals(Arrays.asList("Av. Matta 1200", "Av. Apoquindo 4500", "San Diego 850", "Huérfanos 1160",
                "Eliodoro Yáñez 2100"), rows(routes));

        // Showing closed addresses again puts Av. Providencia 1234 back in its own place, row 1.
        shadowOf(routes).clickMenuItem(R.id.action_show_closed_orders);
        assertEquals(6, rows(routes).size());
        assertEquals("Av. Providencia 1234", rows(routes).get(1));
    }

    @Test
    public void sortAscendingAndDescending() {
        RoutesActivity routes = openRoute();
        List<String> ascending = rows(routes);

        shadowOf(routes).clickMenuItem(R.id.action_sort_orders_descending);
        // The descending view is expected to be the exact reverse of the order shown at first.
        List<String> descending = new ArrayList<>(ascending);
        Collections.reverse(descending);
        assertEquals(descending, rows(routes));

        shadowOf(routes).clickMenuItem(R.id.action_sort_orders_ascending);
        assertEquals(ascending, rows(routes));
    }

    @Test
    public void optimizeShowsTheServersOrder() {
        RoutesActivity routes = openRoute();
        // The route is started before it is reoptimized, and the test waits until the button shows
        // it started.
        planButton(routes).performClick();
        Device.waitFor(() -> planButton(routes).getText().toString().equals("Finalizar"));

        shadowOf(routes).clickMenuItem(R.id.action_reoptimize);
        // The server's answer is awaited through the new position of 5004, San Diego 850, which
        // moves to 1.
        Device.waitFor(() -> StubServer.address(5004).path("position").asInt() == 1);
        List<String> order = serverOrder();
        assertEquals(Arrays.asList("Av. Matta 1200", "San Diego 850", "Huérfanos 1160", "Av. Providencia 1234",
                "Eliodoro Yáñez 2100", "Av. Apoquindo 4500"), order);
        // The list refreshes after the server's answer, so the check is polled until the rows
        // match the server's order.
        Device.waitFor(() -> rows(routes).equals(order));
    }

    @Test
    public void visitAuthorizationWhereTheSettingsAskForIt() {
        // Both settings sit on the first organization's app_settings; with them on, tapping an
        // address out of sequence asks for an authorization instead of opening it.
        RoutesActivity routes = openRoute(() -> ((ObjectNode) StubServer.db.path("organizations").get(0).path("app_settings"))
                .put("force_sequence", true).put("authorize_visit", true));
        RecyclerView recycler = ((DragListView) routes.findViewById(R.id.drag_list_view)).getRecyclerView();
        // Row 2, Av. Apoquindo 4500, is out of sequence, so the tap shows a list of reasons rather
        // than the detail screen.
        recycler.getChildAt(2).performClick();
        AlertDialog reasons = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reasons.isShowing());
        // Picking the second reason sends an authorization request, which the server stores with
        // reason id 41.
        shadowOf(reasons).clickOnItem(1);
        Device.waitFor(() -> StubServer.address(5003).path("has_pending_authorize").asBoolean());
        assertEquals(41, StubServer.address(5003).path("authorize_request").path("reason_id").asInt());
        Device.waitFor(() -> "Operación realizada con éxito".equals(ShadowToast.getTextOfLatestToast()));
        // The asked-for address is not opened while its authorization is pending.
        assertEquals(null, shadowOf(routes).getNextStartedActivity());

        // Row 1 opens the detail screen directly.
        recycler.getChildAt(1).performClick();
        assertEquals(DetailAddressActivity.class.getName(), shadowOf(routes).getNextStartedActivity().getComponent().getClassName());
    }

    /** The map the map screen's MapView hands out. */
    static GoogleMap map(Activity routes) {
        // A one-element array lets the lambda store the map; the callback runs on the main looper,
        // so following lets it run before returning, and the result stays null if it never does.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) routes.findViewById(R.id.mapview)).getMapAsync(m -> map[0] = m);
        Device.follow();
        return map[0];
    }

    static Marker marker(GoogleMap map, String title) {
        // The first marker with exactly this title is returned, and a missing title fails the test
        // at once.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title);
    }

    /** The colour most of a marker's icon is painted in, leaving out white and see-through pixels. */
    static int colour(Marker marker) {
        // Opaque pixels are counted per colour, leaving out white and partly transparent ones, so
        // edges and highlights do not decide the result; with 300 red pixels and 40 dark outline
        // pixels the answer is red, and an icon with no counted pixel makes Collections.max throw.
        Bitmap icon = marker.getIcon().getBitmap();
        Map<Integer, Integer> counts = new HashMap<>();
        for (int x = 0; x < icon.getWidth(); x++)
            for (int y = 0; y < icon.getHeight(); y++) {
                int c = icon.getPixel(x, y);
                if (Color.alpha(c) == 255 && c != Color.WHITE) counts.merge(c, 1, Integer::sum);
            }
        return Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey();
    }

    /** The device comes back to a screen: it was paused and stopped while another was on top. */
    static void comeBackTo(Activity activity) {
        // Activity's own lifecycle methods are called by reflection in the order a device uses,
        // pause, stop, restart, resume, so the activity's resume handling runs without building a
        // new activity.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performStop",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "covered"));
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performRestart", ClassParameter.from(boolean.class, true));
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "uncovered"));
        // The activity is current again, so Device.sCurrent is pointed back at it before
        // following.
        Device.sCurrent = activity;
        Device.follow();
    }

    @Test
    public void routeMap() {
        // These order statuses, set on the server before the route loads, give the address markers
        // the differing colours checked below.
        RoutesActivity routes = openRoute(() -> {
            StubServer.order(7001).put("order_status_id", 2);
            StubServer.order(7002).put("order_status_id", 2);
            StubServer.order(7006).put("order_status_id", 4);
            StubServer.order(7003).put("order_status_id", 4);
        });
        planButton(routes).performClick();
        Device.waitFor(() -> planButton(routes).getText().toString().equals("Finalizar"));
        // The system runs the tracking service the app started; it keeps the day's track.
        Robolectric.buildService(TrackingService.class, shadowOf(routes).getNextStartedService()).create().startCommand(0, 1);
        // Each fix moves 0.001 degrees in both latitude and longitude, about 140 m, well over 50 m
        // from the one before; the asserts below expect the kept track to start at the second fix.
        fix(routes, -33.4570, -70.6480);
        fix(routes, -33.4560, -70.6470);
        fix(routes, -33.4550, -70.6460);

        // The map opens within the same route activity, which is why the map and the list are both
        // reached through routes.
        routes.findViewById(R.id.linear_layout_map).performClick();
        Device.follow();
        GoogleMap map = map(routes);
        // At least two lines are expected once drawing is done: the driver's track and the planned
        // path.
        Device.waitFor(() -> map.getPolylines().size() >= 2);
        Resources res = routes.getResources();
        assertEquals(res.getColor(R.color.map_deposit), colour(marker(map, "0 - Bodega Central")));
        assertEquals(res.getColor(R.color.map_accepted_icon), colour(marker(map, "1 - Farmacia Central")));
        assertEquals(res.getColor(R.color.map_partial_icon), colour(marker(map, "2 - Oficina Apoquindo")));
        assertEquals(res.getColor(R.color.map_rejected_icon), colour(marker(map, "3 - Librería San Diego")));
        assertEquals(res.getColor(R.color.route_pending_item), colour(marker(map, "4 - Tienda Huérfanos")));
        // Seven markers are the six route markers, numbered from 0 with the deposit first, plus
        // the driver's own marker found below.
        assertEquals(7, map.getMarkers().size());
        Marker me = null;
        // The driver's marker is told apart by its icon resource and must sit at the last fix; if
        // none matches, me stays null and the next line fails.
        for (Marker m : map.getMarkers()) if (m.getIcon().getResourceId() == R.drawable.icon_location) me = m;
        assertEquals(-33.4550, me.getPosition().latitude, 1e-9);

        List<LatLng> track = null, path = null;
        for (Polyline line : map.getPolylines()) {
            // The two lines are told apart only by colour; a line in any other colour is ignored.
            if (line.getColor() == res.getColor(R.color.map_route_actual_route)) track = line.getPoints();
            if (line.getColor() == res.getColor(R.color.route_planned_new_color)) path = line.getPoints();
        }
        // The track the service kept (each fix 50 m or more from the last kept one) up to here.
        assertEquals(-33.4560, track.get(0).latitude, 1e-9);
        assertEquals(-33.4550, track.get(track.size() - 1).latitude, 1e-9);
        // The route service's path: from here (the route is started) through the open addresses in order.
        assertEquals(6, path.size());
        // The first point of the path is the driver's last fix, -33.4550.
        assertEquals(-33.4550, path.get(0).latitude, 1e-6);
        assertEquals(-33.4263, path.get(1).latitude, 1e-6);
        assertEquals(-33.4330, path.get(5).latitude, 1e-6);

        // Back to the list and to the map again: the map shows each address once.
        routes.findViewById(R.id.back_to_routes).performClick();
        Device.follow();
        routes.findViewById(R.id.linear_layout_map).performClick();
        Device.follow();
        GoogleMap again = map(routes);
        Device.waitFor(() -> again.getPolylines().size() >= 2);
        assertEquals(7, again.getMarkers().size());
        // A pause and resume cycle must not draw the markers a second time, so the count stays at
        // seven.
        comeBackTo(routes);
        assertEquals(7, again.getMarkers().size());

        // The info window opens the address, or the backpack pickup's simple order screen.
        again.getOnInfoWindowClickListener().onInfoWindowClick(marker(again, "1 - Farmacia Central"));
        assertEquals(DetailAddressActivity.class.getName(), shadowOf(routes).getNextStartedActivity().getComponent().getClassName());
        again.getOnInfoWindowClickListener().onInfoWindowClick(marker(again, "4 - Tienda Huérfanos"));
        assertEquals(SimpleOrderActivity.class.getName(), shadowOf(routes).getNextStartedActivity().getComponent().getClassName());
    }

    /** Closes every address of the seed route on the server, as if worked earlier on this device. */
    static void allClosed() {
        // Addresses 5002 to 5006 are closed, which the two tests below use as the route's
        // addresses; 5001 is left as seeded.
        for (int id = 5002; id <= 5006; id++) StubServer.address(id).put("closed", true);
    }

    @Test
    public void endTheRoute() throws Exception {
        // The route is started only after every address is closed.
        RoutesActivity routes = openRoute(RouteJobsTest::allClosed);
        planButton(routes).performClick();
        Device.waitFor(() -> planButton(routes).getText().toString().equals("Finalizar"));
        // A POD picture of a rejected visit still on the device, not yet on the server.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ".drivin/" + LocalDate.now() + "/rejected/pod/scenarios/1/address_scenarios/5004");
        folder.mkdirs();
        // Only the file's presence and name matter to the test; its content is never checked.
        Files.write(new File(folder, "rejected_5004.jpg").toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});

        // With a picture still on the device, Finalizar first offers to send it, and the message
        // counts one picture.
        planButton(routes).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hay 1 imágenes sin enviar", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The upload key repeats the folder path from pod onward under the drivin-pod prefix,
        // leaving out the date and rejected parts.
        String key = "drivin-pod/pod/scenarios/1/address_scenarios/5004/rejected_5004.jpg";
        Device.waitFor(() -> StubServer.uploads.containsKey(key));
        // The two idle seconds let delayed steps after the upload run, such as telling the server
        // about the picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Device.waitFor(() -> StubServer.address(5004).path("images").toString().contains("rejected_5004.jpg"));
        // The progress closes and the list reloads the route, pictures and all.
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        Device.waitFor(() -> !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh)).isRefreshing());

        // Nothing left to send: the closing dialog takes a comment and the server closes the route.
        planButton(routes).performClick();
        Device.follow();
        // The closing dialog is a DialogFragment added under this tag, so it is looked up by tag
        // rather than as the latest dialog.
        DialogFragment closing = (DialogFragment) routes.getFragmentManager().findFragmentByTag("dialog_fragment_confirm_tracking");
        ((EditText) closing.getDialog().findViewById(R.id.txt_vehicle_result_comment)).setText("Sin novedad");
        closing.getDialog().findViewById(R.id.btn_confirm).performClick();
        Device.waitFor(() -> StubServer.route(1001).path("is_finished").asBoolean());
        assertEquals("Sin novedad", StubServer.route(1001).path("finish_comment").asText());
        // Once the route is closed the app moves on to the scenarios screen.
        Device.waitFor(() -> Device.follow() instanceof ScenariosActivity);
        assertTrue(!SessionCache.getCache(routes).getActiveTracking());
        // Closing the route also stops the tracking service the start had started.
        assertEquals(TrackingService.class.getName(), shadowOf(routes).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aRouteWithAnOpenAddressDoesNotEnd() {
        // Every address but 5006 is closed, which leaves one address open.
        RoutesActivity routes = openRoute(() -> {
            allClosed();
            StubServer.address(5006).put("closed", false);
        });
        planButton(routes).performClick();
        Device.waitFor(() -> planButton(routes).getText().toString().equals("Finalizar"));

        planButton(routes).performClick();
        Device.follow();
        assertEquals("Aún hay direcciones sin cerrar", ShadowToast.getTextOfLatestToast());
        // With an address still open the closing dialog is never shown, and the route and the
        // tracking stay as they were.
        assertEquals(null, routes.getFragmentManager().findFragmentByTag("dialog_fragment_confirm_tracking"));
        assertTrue(!StubServer.route(1001).path("is_finished").asBoolean());
        assertTrue(SessionCache.getCache(routes).getActiveTracking());
    }

    @Test
    public void aRouteFinishedElsewhereDoesNotStart() {
        RoutesActivity routes = openRoute();
        // The route is marked finished on the server after the screen has loaded it, so the app
        // still believes it can be started.
        StubServer.route(1001).put("is_finished", true);

        planButton(routes).performClick();
        // The server's refusal hides the plan button instead of starting the route, and no
        // tracking starts.
        Device.waitFor(() -> planButton(routes).getVisibility() == View.GONE);
        assertEquals("Operación no permitida", ShadowToast.getTextOfLatestToast());
        assertTrue(!StubServer.route(1001).path("is_started").asBoolean());
        assertTrue(!SessionCache.getCache(routes).getActiveTracking());
        assertEquals(null, shadowOf(routes).getNextStartedService());
    }

    @Test
    public void aDragKeepsHiddenClosedAddressesAndTheSortInPlace() {
        // Apoquindo, 5003, is closed, so hiding closed addresses and sorting descending leaves the
        // five rows below.
        RoutesActivity routes = openRoute(() -> StubServer.address(5003).put("closed", true));
        shadowOf(routes).clickMenuItem(R.id.action_hide_closed_orders);
        shadowOf(routes).clickMenuItem(R.id.action_sort_orders_descending);
        assertEquals(Arrays.asList("Eliodoro Yáñez 2100", "Huérfanos 1160", "San Diego 850", "Av. Providencia 1234",
                "Av. Matta 1200"), rows(routes));

        shadowOf(routes).clickMenuItem(R.id.action_activate_drag);
        // Row 0, Eliodoro Yáñez 2100, which is 5006, is dropped on row 2, the place of San Diego
        // 850.
        drag(routes, 0, 2);
        Device.waitFor(() -> StubServer.address(5006).path("position").asInt() == 3);
        // On the server Eliodoro lands just above San Diego, at position 3, while the hidden
        // Apoquindo keeps position 2.
        List<String> order = serverOrder();
        assertEquals(Arrays.asList("Av. Matta 1200", "Av. Providencia 1234", "Av. Apoquindo 4500", "Eliodoro Yáñez 2100",
                "San Diego 850", "Huérfanos 1160"), order);
        Device.waitFor(() -> !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh)).isRefreshing());
        // The refreshed list is the server's order reversed with Apoquindo still hidden:
        // Huérfanos, San Diego, Eliodoro, Providencia, Matta.
        assertEquals(Arrays.asList("Huérfanos 1160", "San Diego 850", "Eliodoro Yáñez 2100", "Av. Providencia 1234",
                "Av. Matta 1200"), rows(routes));
    }

    @Test
    public void withoutTheCloseRuleTheRouteReachesTheClosingAndARefusedClosingKeepsItRunning() {
        // With check_close_end_route off, the closing dialog opens even though the addresses are
        // still open.
        RoutesActivity routes = openRoute(() -> ((ObjectNode) StubServer.db.path("organizations").get(0).path("app_settings"))
                .put("check_close_end_route", false));
        planButton(routes).performClick();
        Device.waitFor(() -> planButton(routes).getText().toString().equals("Finalizar"));

        planButton(routes).performClick();
        Device.follow();
        DialogFragment closing = (DialogFragment) routes.getFragmentManager().findFragmentByTag("dialog_fragment_confirm_tracking");
        // Meanwhile the office closed the route.
        StubServer.route(1001).put("is_finished", true);
        closing.getDialog().findViewById(R.id.btn_confirm).performClick();
        // The refused closing shows an error dialog under the tag error_cierre, and the route
        // keeps running: tracking stays on, the service is not stopped and the activity is not
        // finishing.
        Device.waitFor(() -> routes.getFragmentManager().findFragmentByTag("error_cierre") != null);
        DialogFragment message = (DialogFragment) routes.getFragmentManager().findFragmentByTag("error_cierre");
        assertEquals("La ruta ya estaba finalizada", shadowOf((AlertDialog) message.getDialog()).getMessage().toString());
        assertTrue(SessionCache.getCache(routes).getActiveTracking());
        assertEquals(null, shadowOf(routes).getNextStoppedService());
        assertTrue(!routes.isFinishing());
    }

    @Test
    public void theMapLeavesOutAddressesWithoutPlaceAndHidesClosedOnes() {
        RoutesActivity routes = openRoute(() -> {
            StubServer.address(5003).put("closed", true);
            // Address 5005, Huérfanos 1160, gets a zero position and is marked as not
            // georeferenced.
            StubServer.address(5005).put("lat", 0).put("lng", 0).put("is_georef", false);
        });
        routes.findViewById(R.id.linear_layout_map).performClick();
        Device.follow();
        GoogleMap map = map(routes);
        // No tracking service runs in this test, so a single line is what is awaited.
        Device.waitFor(() -> map.getPolylines().size() >= 1);
        // The one address without a place is left off the map, and a toast counts it.
        assertEquals("1 órdenes sin ubicación no se muestran en el mapa", ShadowToast.getTextOfLatestToast());
        // Five addresses with a place, and the driver.
        assertEquals(6, map.getMarkers().size());
        for (Marker m : map.getMarkers()) assertTrue(!"4 - Tienda Huérfanos".equals(m.getTitle()));

        // Hiding closed addresses turns the closed marker invisible rather than removing it, so it
        // can be found again and shown.
        shadowOf(routes).clickMenuItem(R.id.action_hide_closed_orders);
        assertTrue(!marker(map, "2 - Oficina Apoquindo").isVisible());
        assertTrue(marker(map, "1 - Farmacia Central").isVisible());
        shadowOf(routes).clickMenuItem(R.id.action_show_closed_orders);
        assertTrue(marker(map, "2 - Oficina Apoquindo").isVisible());
    }

    @Test
    public void aForcedSequenceKeepsLaterAddressesClosed() {
        RoutesActivity routes = openRoute(() -> ((ObjectNode) StubServer.db.path("organizations").get(0).path("app_settings"))
                .put("force_sequence", true));
        RecyclerView recycler = ((DragListView) routes.findViewById(R.id.drag_list_view)).getRecyclerView();
        // Under a forced sequence, a tap on row 2 is refused with a toast and opens nothing.
        recycler.getChildAt(2).performClick();
        assertEquals("Operación no permitida", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(routes).getNextStartedActivity());

        // Later the office allows asking for visits, and one is already asked for.
        ((ObjectNode) StubServer.db.path("organizations").get(0).path("app_settings")).put("authorize_visit", true);
        StubServer.address(5003).put("has_pending_authorize", true);
        comeBackTo(routes);
        Device.waitFor(() -> !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh)).isRefreshing());
        recycler.getChildAt(2).performClick();
        // With an authorization already asked for, the tap only shows Pendiente.
        assertEquals("Pendiente", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(routes).getNextStartedActivity());

        // Once the office authorizes it, it opens.
        StubServer.address(5003).put("has_pending_authorize", false).put("authorize_visit", true);
        comeBackTo(routes);
        Device.waitFor(() -> !((SwipeRefreshLayout) routes.findViewById(R.id.swipe_refresh)).isRefreshing());
        recycler.getChildAt(2).performClick();
        assertEquals(DetailAddressActivity.class.getName(), shadowOf(routes).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLostSessionEndsAtTheLogin() {
        RoutesActivity routes = openRoute();
        // The account is removed from the device's settings while the app is away.
        AccountManager accounts = AccountManager.get(routes);
        // The account behind the cached session is removed while the activity is not in front.
        accounts.removeAccountExplicitly(SessionCache.getCache(routes).getActiveSession());
        // The resume is what makes the app notice the missing account and show the warning dialog.
        comeBackTo(routes);

        DialogFragment warning = (DialogFragment) routes.getFragmentManager().findFragmentByTag("fragment_dialog_permissions");
        ((AlertDialog) warning.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button click posted, which starts the next activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(routes).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the login replaces every screen of the task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
