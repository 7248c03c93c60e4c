/*
 * Drives the login flows on Robolectric through the Device helper and checks three things after
 * each step: the visible text from Device.describe, the SessionCache kept for the application, and
 * the StubServer's issued tokens and user records. Device.login and Device.start open the app,
 * Device.follow returns the screen now in front, Device.waitFor polls a condition, and
 * Device.sCurrent is the screen the helpers treat as current, which the password-change test sets
 * by hand. Toast counts add up within a test, so each wait names the total expected after that
 * step.
 */
package com.evnetra.drivin.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.Spinner;

import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.ChangePasswordActivity;
import com.evnetra.drivin.app.activities.LoginActivity;
import com.evnetra.drivin.app.activities.ScenariosActivity;
import com.evnetra.drivin.app.dialogs.ChangeOrganizationDialog;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * From the app's start, log in, the organization choice, password reset, the forced password
 * change, log out and the restart with a saved session, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The Robolectric application, used as context for SessionCache and for the launch intent.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void logInToThePlanList() {
        Activity screen = Device.login("conductor@drivin.test", "drivin123");

        assertTrue(Device.describe(screen), screen instanceof ScenariosActivity);
        // The plan list fills after the screen appears, so its text is waited for rather than
        // asserted at once.
        waitForText(screen, "Plan Santiago Centro");
        assertTrue(Device.describe(screen).contains("Rutas disponibles para Juan Pérez"));
        SessionCache session = SessionCache.getCache(mApp);
        assertEquals("conductor@drivin.test", session.getActiveSession().name);
        // A user with one organization lands on organization 1 without being asked to choose.
        assertEquals(1, session.getActiveVehicle().getOrganizationId());
        // StubServer.tokens maps each issued token to its email, so this ties the session's token
        // to this user's login at the stub.
        assertEquals("conductor@drivin.test", StubServer.tokens.get(session.getTokenDrivin()));
    }

    @Test
    public void restartWithASavedSessionRestoresThePlanList() throws Exception {
        Device.login("conductor@drivin.test", "drivin123");
        // The current screen is finished and Device.newProcess called before the relaunch, so the
        // plan list below must come from the stored session rather than from a new login.
        Device.sCurrent.finish();
        Device.newProcess();

        // The launch intent is the one the launcher sends for this package.
        Activity screen = Device.open(mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName()));

        assertTrue(Device.describe(screen), screen instanceof ScenariosActivity);
        waitForText(screen, "Plan Santiago Centro");
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsRefused() {
        Activity login = Device.start();

        tapLogin(login, "conductor@drivin.test", "");
        // An empty password is refused with a toast, and no token is issued.
        Device.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertTrue(StubServer.tokens.isEmpty());

        tapLogin(login, "conductor@drivin.test", "otra-clave");
        Device.waitFor(() -> ShadowToast.shownToastCount() == 2);
        // The second toast carries the refusal text, and still no token exists.
        assertEquals("Email o contraseña incorrectos", ShadowToast.getTextOfLatestToast());

        assertTrue(StubServer.tokens.isEmpty());
        assertNull(SessionCache.getCache(mApp).getActiveSession());
        // Device.follow still returns the login screen, so neither attempt moved on.
        assertEquals(login, Device.follow());
    }

    @Test
    public void aUserWithTwoOrganizationsChoosesOne() {
        Activity login = Device.start();
        tapLogin(login, "multi@drivin.test", "multi1234");
        // The choice dialog appears only after the login answer, so its lookup is polled until it
        // is non-null.
        Device.waitFor(() -> organizationDialog(login) != null);
        ChangeOrganizationDialog dialog = organizationDialog(login);
        Spinner spinner = dialog.getView().findViewById(R.id.spinnerOrganizations);
        // Three entries: the prompt at position 0 and the two organizations, with Logística Costa
        // at 2.
        assertEquals(3, spinner.getCount());
        assertEquals("Logística Costa", spinner.getItemAtPosition(2));

        // the prompt entry is no choice
        dialog.getView().findViewById(R.id.buttonAccept).performClick();
        assertEquals("Debe seleccionar una organización", ShadowToast.getTextOfLatestToast());
        // With the prompt still selected, accept shows a toast and the login screen stays in
        // front.
        assertEquals(login, Device.follow());

        spinner.setSelection(2);
        dialog.getView().findViewById(R.id.buttonAccept).performClick();
        Activity screen = Device.follow();
        assertTrue(Device.describe(screen), screen instanceof ScenariosActivity);
        waitForText(screen, "Plan Valparaíso");
        assertFalse(Device.describe(screen).contains("Plan Santiago Centro"));
        // Position 2 sets organization 2 and user id 201 on the active vehicle, and only that
        // organization's plan is listed.
        assertEquals(2, SessionCache.getCache(mApp).getActiveVehicle().getOrganizationId());
        assertEquals(201, SessionCache.getCache(mApp).getActiveVehicle().getmUserId());

        // later, from the plan list's menu
        shadowOf(screen).clickMenuItem(R.id.action_change_org);
        Device.waitFor(() -> organizationDialog(screen) != null);
        dialog = organizationDialog(screen);
        ((Spinner) dialog.getView().findViewById(R.id.spinnerOrganizations)).setSelection(1);
        // Position 1 switches back to organization 1, and the same plan-list screen reloads with
        // Plan Santiago Centro.
        dialog.getView().findViewById(R.id.buttonAccept).performClick();
        waitForText(screen, "Plan Santiago Centro");
        assertFalse(Device.describe(screen).contains("Plan Valparaíso"));
        assertEquals(1, SessionCache.getCache(mApp).getActiveVehicle().getOrganizationId());
    }

    @Test
    public void resetPassword() {
        Activity login = Device.start();

        login.findViewById(R.id.txt_reset_password).performClick();
        // With no username the toast is shown at once, so no wait is needed.
        assertEquals(login.getString(R.string.login_password_reset_no_username), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.edit_username)).setText(" conductor@drivin.test ");
        // The email has surrounding spaces, yet the stub records reset_requested under the bare
        // address, so it was trimmed before sending.
        login.findViewById(R.id.txt_reset_password).performClick();
        Device.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(login.getString(R.string.login_password_reset_success), ShadowToast.getTextOfLatestToast());
        assertTrue(StubServer.user("conductor@drivin.test").path("reset_requested").asBoolean());

        // the server refuses an unknown email; the user is told the same, as the code does
        ((EditText) login.findViewById(R.id.edit_username)).setText("nadie@drivin.test");
        login.findViewById(R.id.txt_reset_password).performClick();
        Device.waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(login.getString(R.string.login_password_reset_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewUserMustChangeThePasswordFirst() {
        Activity login = Device.start();
        // Earlier for-result starts are drained so the next one read comes from this login.
        ShadowActivity shadowLogin = shadowOf(login);
        while (shadowLogin.getNextStartedActivityForResult() != null) ;
        tapLogin(login, "nuevo@drivin.test", "temporal1");
        Device.waitFor(() -> shadowLogin.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowLogin.getNextStartedActivityForResult();
        // The forced change is started for result with request code 1.
        assertEquals(1, started.requestCode);
        assertEquals(ChangePasswordActivity.class.getName(), started.intent.getComponent().getClassName());
        // The same start is also taken off the application's queue of started activities.
        shadowOf(mApp).getNextStartedActivity();

        // Robolectric records the start but doesn't run it, so the screen is built from the
        // captured intent.
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class, started.intent).setup().get();
        typeNewPassword(change, "nuevaclave1", "nuevaclave2");
        // Mismatched fields give task_alert_wrong_credentials.
        assertEquals(change.getString(R.string.task_alert_wrong_credentials), ShadowToast.getTextOfLatestToast());
        typeNewPassword(change, "corta12", "corta12");
        // A matching pair that is still refused gives a second toast only, and the screen stays
        // open.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(change.isFinishing());

        typeNewPassword(change, "nuevaclave1", "nuevaclave1");
        // A valid pair finishes with RESULT_OK; the stub then holds the new password and
        // require_change_password is off.
        Device.waitFor(change::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        assertEquals("nuevaclave1", StubServer.user("nuevo@drivin.test").path("password").asText());
        assertFalse(StubServer.user("nuevo@drivin.test").path("require_change_password").asBoolean());

        // Meanwhile the login screen was recreated: it gets the answer as a new object.
        Bundle saved = new Bundle();
        ((LoginActivity) login).onSaveInstanceState(saved);
        // Device.sCurrent points at the rebuilt screen so Device.follow starts from it;
        // receiveResult hands it the change screen's result code and data.
        Device.sCurrent = Robolectric.buildActivity(LoginActivity.class).setup(saved).get();
        shadowOf(Device.sCurrent).receiveResult(started.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        Activity screen = Device.follow();
        assertTrue(Device.describe(screen), screen instanceof ScenariosActivity);
        // Once the result is handled, the session belongs to the new user.
        assertEquals("nuevo@drivin.test", SessionCache.getCache(mApp).getActiveVehicle().getEmail());
    }

    @Test
    public void logOut() {
        Activity screen = Device.login("conductor@drivin.test", "drivin123");
        String token = SessionCache.getCache(mApp).getTokenDrivin();
        // The token is live at the stub before logging out.
        assertNotNull(StubServer.tokens.get(token));

        // clickMenuItem returns true when the menu item was handled.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_logout));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logout runs after the confirmation's positive button and ends on the login screen.
        Device.waitFor(() -> Device.follow() instanceof LoginActivity);

        // The stub no longer knows the token, the session is cleared, and the login label Ingresar
        // shows.
        assertNull(StubServer.tokens.get(token));
        assertNull(SessionCache.getCache(mApp).getActiveSession());
        assertTrue(Device.describe(Device.sCurrent).contains("Ingresar"));
    }

    /**
     * Fills both fields and taps layout_login, the login button's view.
     */
    private static void tapLogin(Activity login, String email, String password) {
        ((EditText) login.findViewById(R.id.edit_username)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.layout_login).performClick();
    }

    /**
     * The change screen uses the same id layout_login for its submit view.
     */
    private static void typeNewPassword(Activity change, String password, String confirm) {
        ((EditText) change.findViewById(R.id.new_password)).setText(password);
        ((EditText) change.findViewById(R.id.new_password_confirm)).setText(confirm);
        change.findViewById(R.id.layout_login).performClick();
    }

    private static ChangeOrganizationDialog organizationDialog(Activity activity) {
        // Returns the first resumed ChangeOrganizationDialog among the support fragments, or null
        // so Device.waitFor keeps polling.
        for (Fragment f : ((AppCompatActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof ChangeOrganizationDialog && f.isResumed()) return (ChangeOrganizationDialog) f;
        }
        return null;
    }

    /**
     * Polls until Device.describe of the screen contains the text.
     */
    private static void waitForText(Activity screen, String text) {
        Device.waitFor(() -> Device.describe(screen).contains(text));
    }
}
