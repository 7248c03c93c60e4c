/*
 * Drives the proof screens of a started route under Robolectric and checks what reaches the stub
 * server, the device's Pictures folder and the cached active address. Each test opens an address's
 * orders through orders() and allOrders(). It then either answers a camera capture with
 * answerCamera() or fills the signature's custom fields with type() and strokes the pad with
 * draw(). setUp registers a camera activity and the MediaScanner provider. MediaScanner's static
 * sFiles list is shared with answerCamera(), which uses it to map the capture Uri back to a file
 * path, so the list is emptied before every test. Uploads are read from StubServer.uploads, keyed
 * by their storage path, once the map is no longer empty.
 */
package com.evnetra.drivin.app.products;

import static com.evnetra.drivin.app.products.LoadsGiveReceiveTest.find;
import static com.evnetra.drivin.app.products.LoadsGiveReceiveTest.row;
import static com.evnetra.drivin.app.products.LoadsGiveReceiveTest.startedRoute;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DrawingActivity;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.activities.TakePhotoActivity;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.CustomField;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Proof photos and the signature with its custom fields.
 */
@RunWith(RobolectricTestRunner.class)
public class ProofTest {

    @Before
    public void setUp() throws Exception {
        // The shared setup from LoadsGiveReceiveTest runs first; the camera and the media store
        // below are added on top of it.
        LoadsGiveReceiveTest.tracking();
        // The device has a camera app and a media store.
        Application app = RuntimeEnvironment.getApplication();
        // Gives the package manager an activity that resolves ACTION_IMAGE_CAPTURE with the
        // default category, the category implicit activity starts carry. The component is added
        // before it is given the filter.
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // sFiles is static and outlives each test, so it is emptied before the provider is
        // installed; Uri ids handed out by MediaScanner.call then start again at 1.
        MediaScanner.sFiles.clear();
        // Installs MediaScanner under the media store authority, so media store calls the app
        // makes reach it instead of nothing.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** In native graphics, as the start runs. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void proofPhoto() throws Exception {
        Activity orders = orders(startedRoute(), "Av. Providencia 1234");
        allOrders(orders, R.id.ordenes_button_accept);
        // Take-picture opens the pictures screen, whose stamp checkbox stays unticked while the
        // address has no such picture yet.
        orders.findViewById(R.id.layout_take_picture).performClick();
        Activity pictures = Device.follow();
        assertFalse(((CheckBox) pictures.findViewById(R.id.checkbox_imagen_timbre)).isChecked());
        pictures.findViewById(R.id.layout_imagen_timbre).performClick();
        Activity photo = Device.follow();

        // answerCamera writes an 800x600 JPEG tagged as rotated 90 degrees into the file the app
        // asked for; the app then saves and uploads its own copy of it.
        File taken = answerCamera(photo);
        Device.waitFor(() -> !StubServer.uploads.isEmpty());
        Device.follow();
        // Only one upload is expected, so the first key is the picture's.
        String key = StubServer.uploads.keySet().iterator().next();
        assertTrue(key, key.matches("drivin-pod/pod/scenarios/1/address_scenarios/5002/picture\\d+\\.jpg"));
        // The file name is the key's last path segment, for example picture123.jpg out of
        // .../address_scenarios/5002/picture123.jpg.
        String name = key.substring(key.lastIndexOf('/') + 1);
        // Saved next to the camera's file, which is gone: shrunk and turned upright.
        File saved = new File(taken.getParentFile(), name);
        // The copy sits in a dated folder under Pictures/.drivin, in the accepted branch because
        // the orders were accepted, mirroring the key's path.
        assertTrue(saved.getPath(), saved.getPath().contains("/Pictures/.drivin/" + today() + "/accepted/pod/scenarios/1/address_scenarios/5002/"));
        assertFalse(taken.exists());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), bounds);
        // Only the bounds are decoded. The 800x600 landscape input tagged ROTATE_90 must come out
        // portrait (width below height) and at most 200 pixels tall, so it was both turned and
        // scaled down.
        assertTrue(bounds.outWidth + "x" + bounds.outHeight, bounds.outWidth < bounds.outHeight && bounds.outHeight <= 200);
        // The uploaded bytes equal the saved file byte for byte.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), StubServer.uploads.get(key));
        assertEquals(1, slides(photo));

        // The cached address names the picture; with a single image the comma join is just that
        // name.
        Address address = SessionCache.getCache(photo).getActiveAddress();
        assertTrue(address.getHasImage());
        assertTrue(address.getShouldUpdate());
        assertEquals(name, String.join(",", address.getImages()));

        // Taking the pictures again, the screen ticks the stamp picture and shows it without the camera.
        orders.findViewById(R.id.layout_take_picture).performClick();
        // With a picture on record, the stamp checkbox now starts ticked.
        pictures = Device.follow();
        assertTrue(((CheckBox) pictures.findViewById(R.id.checkbox_imagen_timbre)).isChecked());
        pictures.findViewById(R.id.layout_imagen_timbre).performClick();
        Activity again = Device.follow();
        assertEquals(1, slides(again));
        // camera() finds no capture intent: the reopened photo screen shows the stored picture in
        // its slider instead.
        assertNull(camera(again));
    }

    @Test
    public void rejectedPhotoIsListed() throws Exception {
        RoutesActivity routes = startedRoute();
        Activity orders = orders(routes, "Av. Providencia 1234");
        // Rejecting every order sends the picture through the rejection slot, and the upload key's
        // file name then starts with rejected.
        allOrders(orders, R.id.ordenes_button_reject);
        orders.findViewById(R.id.layout_take_picture).performClick();
        Device.follow().findViewById(R.id.layout_imagen_sobrancia).performClick();
        answerCamera(Device.follow());
        Device.waitFor(() -> !StubServer.uploads.isEmpty());
        Device.follow();
        String key = StubServer.uploads.keySet().iterator().next();
        assertTrue(key, key.matches("drivin-pod/pod/scenarios/1/address_scenarios/5002/rejected\\d+\\.jpg"));

        // The rejection picture shows in the slider next time.
        orders.findViewById(R.id.layout_take_picture).performClick();
        Activity pictures = Device.follow();
        assertTrue(((CheckBox) pictures.findViewById(R.id.checkbox_imagen_sobrancia)).isChecked());
        pictures.findViewById(R.id.layout_imagen_sobrancia).performClick();
        Activity again = Device.follow();
        assertEquals(1, slides(again));
        assertNull(camera(again));

        // Closing the route, the local picture counts as uploaded: its name is among the address's.
        Address address = SessionCache.getCache(routes).getActiveAddress();
        // retrieveList gives the address's local picture paths; exactly one is expected, and its
        // bare file name must appear among the address's image names.
        List<String> local = routes.retrieveList(address);
        assertEquals(1, local.size());
        assertTrue(address.getImages().contains(new File(local.get(0)).getName()));
    }

    @Test
    public void signature() throws Exception {
        Activity orders = orders(startedRoute(), "Av. Providencia 1234");
        allOrders(orders, R.id.ordenes_button_accept);
        orders.findViewById(R.id.layout_signature).performClick();
        Activity drawing = Device.follow();
        assertTrue(drawing instanceof DrawingActivity);
        RecyclerView fields = drawing.findViewById(R.id.custom_fields);
        // The three custom fields are read by child index: name, phone and RUT.
        assertEquals("Nombre receptor", label(fields, 0));
        assertEquals("Teléfono receptor", label(fields, 1));
        assertEquals("RUT receptor", label(fields, 2));

        type(fields, 0, "Rosa Díaz");
        type(fields, 1, "987654321");
        type(fields, 2, "12345678");
        // 12345678 gets check digit 5. Its digits from the right, 8,7,6,5,4,3,2,1, weighted
        // 2,3,4,5,6,7,2,3, sum to 138; 138 mod 11 is 6, and 11 minus 6 is 5, shown in the second
        // box as "- 5".
        assertEquals("- 5", checkDigit(fields));
        draw(drawing.findViewById(R.id.drawing));
        // Erased, the pad starts again under the same toolbar, Up included; the fields keep their text.
        drawing.findViewById(R.id.erase_signature).performClick();
        // The drawing activity itself must survive the erase, since the same reference is checked
        // for its toolbar and fields.
        Device.follow();
        assertNotNull(((Toolbar) drawing.findViewById(R.id.toolbar)).getNavigationIcon());
        fields = drawing.findViewById(R.id.custom_fields);
        assertEquals("Rosa Díaz", ((EditText) fields.getChildAt(0).findViewById(R.id.editText)).getText().toString());
        draw(drawing.findViewById(R.id.drawing));
        drawing.findViewById(R.id.accept_signature).performClick();
        Device.waitFor(() -> !StubServer.uploads.isEmpty());
        Device.follow();
        // Accepting with fields and a stroke uploads the signature and then finishes the drawing
        // screen.
        assertTrue(drawing.isFinishing());

        String key = StubServer.uploads.keySet().iterator().next();
        assertTrue(key, key.matches("drivin-pod/pod/scenarios/1/address_scenarios/5002/signature\\d+\\.jpg"));
        // Unlike the accepted photo, the signature's folder has no accepted segment:
        // Pictures/.drivin/<date>/pod/scenarios/1/address_scenarios/5002.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                ".drivin/" + today() + "/pod/scenarios/1/address_scenarios/5002");
        // listFiles returns null when the folder is missing, hence the null check before the count
        // of exactly one file starting with signature.
        File[] saved = folder.listFiles((dir, file) -> file.startsWith("signature"));
        assertTrue(folder.getPath(), saved != null && saved.length == 1);
        assertArrayEquals(Files.readAllBytes(saved[0].toPath()), StubServer.uploads.get(key));

        Address address = SessionCache.getCache(drawing).getActiveAddress();
        // The values of the three fields are joined with commas. The RUT is stored as body plus
        // check digit: 12345678 and 5 give 123456785.
        assertEquals("Rosa Díaz,987654321,123456785", values(address));
        assertTrue(address.getHasSignature());
        assertTrue(address.getmHasCustomFields());
        assertTrue(address.getShouldUpdate());
    }

    @Test
    public void pickupSignatureShowsItsTotal() {
        // A pickup accepted with its total of pieces: the hub keeps the total in Realm.
        RoutesActivity routes = startedRoute();
        // The address list is scrolled and settled so that a row further down exists as a child
        // view before orders() searches the list by text.
        RecyclerView addresses = (RecyclerView) find(routes.getWindow().getDecorView(), RecyclerView.class);
        addresses.scrollToPosition(3);
        Device.follow();
        Activity orders = orders(routes, "San Diego 850");
        row((ListView) orders.findViewById(android.R.id.list), "RET-7003").performClick();
        Device.follow();
        // The order's status dialog is found by its tag, which for this order ends in _2.
        View change = ((DialogFragment) orders.getFragmentManager().findFragmentByTag("change_order_status_dialog_2"))
                .getDialog().getWindow().getDecorView();
        change.findViewById(R.id.radio_accepted).performClick();
        change.findViewById(R.id.btn_accept_change).performClick();
        Activity hub = Device.follow();
        EditText total = hub.findViewById(R.id.mEditText_mainTotal);
        total.setText("3");
        // Enter is sent as a full key press, down then up, after the total 3 is typed.
        total.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        total.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Back leaves the hub and returns to the orders screen for the signature.
        hub.onBackPressed();
        Device.follow();

        orders.findViewById(R.id.layout_signature).performClick();
        Activity drawing = Device.follow();
        assertEquals("RET-7003", ((TextView) drawing.findViewById(R.id.mTextView_ot)).getText().toString());
        // The signature screen shows the pickup's order code and the total of 3 kept from the hub,
        // and the total's view is visible.
        assertEquals("3", ((TextView) drawing.findViewById(R.id.mTextView_totalRegisters)).getText().toString());
        assertTrue(drawing.findViewById(R.id.mTextView_totalRegisters).isShown());
    }

    @Test
    public void signatureFieldRules() {
        Activity orders = orders(startedRoute(), "Av. Providencia 1234");
        allOrders(orders, R.id.ordenes_button_accept);
        orders.findViewById(R.id.layout_signature).performClick();
        Activity drawing = Device.follow();
        RecyclerView fields = drawing.findViewById(R.id.custom_fields);
        View accept = drawing.findViewById(R.id.accept_signature);

        // The name is required, and a phone or a RUT with it.
        accept.performClick();
        // With every field empty, accepting only warns about missing required fields and stays
        // open.
        assertEquals(drawing.getString(R.string.missing_required_fields), ShadowToast.getTextOfLatestToast());
        type(fields, 0, "Rosa Díaz");
        accept.performClick();
        assertEquals(drawing.getString(R.string.missing_required_fields), ShadowToast.getTextOfLatestToast());
        // A RUT body needs 7 digits or more to get its check digit.
        type(fields, 2, "123456");
        // Six digits, 123456, are too few: no check digit is shown, and accepting warns that the
        // RUT is invalid.
        assertEquals("", checkDigit(fields));
        accept.performClick();
        assertEquals(drawing.getString(R.string.rut_invalid), ShadowToast.getTextOfLatestToast());
        type(fields, 2, "1000000");
        // 1000000: only the leading 1 counts, weighted 2, giving 2; 11 minus 2 is 9.
        assertEquals("- 9", checkDigit(fields));
        type(fields, 2, "10000004");
        // 10000004: 4x2 plus 1x3 is 11, remainder 0; 11 minus 0 is 11, shown as 0.
        assertEquals("- 0", checkDigit(fields));
        type(fields, 2, "10000013");
        // 10000013: 3x2 plus 1x3 plus 1x3 is 12, remainder 1; 11 minus 1 is 10, shown as K.
        assertEquals("- K", checkDigit(fields));
        // A phone has 8 digits or more.
        type(fields, 1, "9876543");
        accept.performClick();
        assertEquals(drawing.getString(R.string.cell_must_min_digits), ShadowToast.getTextOfLatestToast());
        assertFalse(drawing.isFinishing());

        // Without a drawing only the fields are saved.
        type(fields, 1, "98765432");
        // Emptying the RUT leaves name and phone, which is enough. The RUT is then saved as an
        // empty string, which gives the trailing comma below.
        type(fields, 2, "");
        accept.performClick();
        Device.follow();
        assertTrue(drawing.isFinishing());
        Address address = SessionCache.getCache(drawing).getActiveAddress();
        assertEquals("Rosa Díaz,98765432,", values(address));
        assertTrue(address.getmHasCustomFields());
        assertFalse(address.getHasSignature());
        // No stroke was drawn, so nothing is uploaded and hasSignature stays false while the
        // custom fields are kept.
        assertTrue(StubServer.uploads.isEmpty());
    }

    // ---- helpers ----

    /** From the started route, an address's orders screen: the row, then "Continuar". */
    private static Activity orders(RoutesActivity routes, String address) {
        // row finds the address row in the route list by its text. The tap opens the detail
        // screen, and its continue button opens the orders screen returned here.
        row((RecyclerView) find(routes.getWindow().getDecorView(), RecyclerView.class), address).performClick();
        Activity detail = Device.follow();
        detail.findViewById(R.id.layout_continue_button).performClick();
        return Device.follow();
    }

    /** "Aceptar todo" or "Rechazar todo", then the first reason of the list. */
    private static void allOrders(Activity orders, int button) {
        orders.findViewById(button).performClick();
        Device.follow();
        ((Spinner) orders.findViewById(R.id.planets_spinner)).setSelection(1);
        Device.follow();
    }

    /** The camera app answers the capture: a landscape JPEG taken with the phone upright, in the file asked for. */
    private static File answerCamera(Activity photo) throws Exception {
        // The capture intent carries the content Uri MediaScanner.call gave for the app's file.
        // Its id is the list size just after adding, so id 1 maps back to sFiles index 0.
        Intent capture = camera(photo);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(MediaScanner.sFiles.get((int) ContentUris.parseId(output) - 1));
        // A solid blue 800x600 landscape bitmap is written as JPEG at quality 90 into exactly the
        // file the app asked for.
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        new Canvas(picture).drawColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The EXIF orientation is set to rotate 90 degrees, as a phone held upright records, and
        // saveAttributes writes the tag into the file.
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // RESULT_OK is delivered for that same capture intent with empty data, since the picture
        // is already in the output file.
        shadowOf(photo).receiveResult(capture, Activity.RESULT_OK, new Intent());
        return file;
    }

    /** The camera intent the photo screen started, if any. */
    private static Intent camera(Activity photo) {
        // Started-for-result intents are popped in order and non-capture ones are dropped until a
        // capture intent turns up. Each call consumes that queue, so a second call on the same
        // screen sees only later starts.
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(photo).getNextStartedActivityForResult()) != null) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(started.intent.getAction())) return started.intent;
        }
        return null;
    }

    private static int slides(Activity photo) {
        assertTrue(photo instanceof TakePhotoActivity);
        ViewPagerEx pager = (ViewPagerEx) find(photo.findViewById(R.id.slider), ViewPagerEx.class);
        // getRealCount gives the number of pictures behind the slider's infinite pager adapter,
        // not the adapter's own count.
        return ((InfinitePagerAdapter) pager.getAdapter()).getRealCount();
    }

    private static String label(RecyclerView fields, int position) {
        // position is a child index of the RecyclerView, so it only reaches rows currently laid
        // out.
        return ((TextView) fields.getChildAt(position).findViewById(R.id.label)).getText().toString();
    }

    private static void type(RecyclerView fields, int position, String text) {
        ((EditText) fields.getChildAt(position).findViewById(R.id.editText)).setText(text);
    }

    private static String checkDigit(RecyclerView fields) {
        // The RUT row, child 2, shows the computed check digit in its second box, as "- d" or as
        // empty text when there is none.
        return ((EditText) fields.getChildAt(2).findViewById(R.id.editText2)).getText().toString();
    }

    /** A stroke of the finger across the signature pad. */
    private static void draw(View pad) {
        // Fails early if the pad has not been laid out, since a zero-width pad could not take the
        // stroke.
        assertTrue(pad.getWidth() > 0);
        // A single gesture: down at (20,20), move to (120,60), up at (200,40), 10 ms apart, all
        // with the same down time.
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, 40, 0));
    }

    private static String values(Address address) {
        List<String> values = new ArrayList<>();
        for (CustomField field : address.getCustomFields()) values.add(field.getValue());
        return String.join(",", values);
    }

    private static String today() {
        // ISO-8601 yyyy-MM-dd, the form of the dated folder names checked above.
        return java.time.LocalDate.now().toString();
    }

    /**
     * The device's media store as the app's file Uri meets it: Android turns the camera's EXTRA_OUTPUT
     * file into a media content Uri by asking the store to scan it (apps that target SDK 29 or lower).
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * File paths passed to call, in order; index i pairs with Uri id i+1.
         */
        static final List<String> sFiles = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // arg is the path to scan. The Uri returned under EXTRA_STREAM uses the new list size
            // as its id, which answerCamera later turns back into this path.
            sFiles.add(arg);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri("external", sFiles.size()));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded.
            return true;
        }

        /**
         * The data operations return nothing or zero; the scan goes through call alone.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
