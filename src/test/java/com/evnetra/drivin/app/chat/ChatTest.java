/*
 * Tests of the chat screens run under Robolectric, with the driver on the app's screens and
 * supervisors on their own Chatkit connections. Each test logs in through Device and reaches the
 * route screen with openRoute. openChat then builds the room list itself and keeps it in
 * mChatController, so a test can step its life cycle or rebuild it after endProcess. Supervisor
 * actions go through helpers whose callbacks fill a local list, and Device.waitFor polls until
 * that list holds the answer. Screen reads go through row, unread, message, status and checkBox,
 * which scroll or idle the main looper before they look for bound rows.
 */
package com.evnetra.drivin.app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evnetra.drivin.app.Chat.CreateGroupChannelActivity;
import com.evnetra.drivin.app.Chat.GroupChannelActivity;
import com.evnetra.drivin.app.Device;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.DetailScenarioActivity;
import com.evnetra.drivin.app.activities.MainApplication;
import com.evnetra.drivin.app.activities.RoutesActivity;
import com.evnetra.drivin.app.services.TrackingService;
import com.evnetra.drivin.stub.StubServer;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.pusher.chatkit.AndroidChatkitDependencies;
import com.pusher.chatkit.ChatManager;
import com.pusher.chatkit.ChatkitTokenProvider;
import com.pusher.chatkit.CurrentUser;
import com.pusher.chatkit.messages.Direction;
import com.pusher.chatkit.messages.multipart.Message;
import com.pusher.chatkit.messages.multipart.NewPart;
import com.pusher.chatkit.messages.multipart.Payload;
import com.pusher.chatkit.rooms.Room;
import com.pusher.util.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/**
 * The chat rooms, a new group chat with supervisors, chatting in a room and the unread
 * badge on the route screen, against the stub server's chat token hook and the chat stand-in.
 * The chat store lives for the whole run, so every test uses rooms of its own; a supervisor's
 * side is a second ChatManager, as their device would be.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The only user id createRoom passes as a member, and the id the tests expect as the sender
     * and in a room's member set.
     */
    private static final String ME = "101";        // conductor@drivin.test's role id, the chat user id
    /**
     * Used both as the Chatkit user id and as the idu parameter of the token URL in supervisor().
     */
    private static final String ANA = "901";       // supervisor Ana Rojas, organization 1

    /**
     * Counter behind room(); it is pre-incremented, so the first name of a run carries 1.
     */
    private static int sRooms;
    /**
     * Set by openChat; tests pause, stop, restart, save and destroy the chat screen through it.
     */
    private ActivityController<GroupChannelActivity> mChatController;

    /**
     * Posts a marker task to AsyncTask's serial executor and waits for it. That executor runs
     * tasks one at a time in order, so once the flag is set, every task queued before it has
     * ended.
     */
    @After
    public void backgroundWorkDone() {
        // The route screen's reload may still wait for its answer on the main looper; the next
        // test's tasks would queue behind it on AsyncTask's serial executor.
        AtomicBoolean done = new AtomicBoolean();
        // The lambda runs only after each task already queued on this executor.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        Device.waitFor(done::get);
    }

    /**
     * A room made before the list opens shows with a hidden counter, a room made later is added
     * live, and one message to the first room makes its counter visible with "1".
     */
    @Test
    public void roomListShowsMyRoomsAndTakesNewRoomsAndUpdates() {
        CurrentUser ana = supervisor(ANA);
        Room before = createRoom(ana, room());
        Activity list = openChat(routeScreen());

        // row() returns null until a row with this exact name is bound, so this waits for the list
        // to load.
        Device.waitFor(() -> row(list, before.getName()) != null);
        assertEquals(View.INVISIBLE, unread(list, before.getName()).getVisibility());

        Room added = createRoom(ana, room());
        Device.waitFor(() -> row(list, added.getName()) != null);

        // The message comes from the supervisor's connection, so the driver's screen can learn of
        // it only through its live subscription.
        send(ana, before, "¿Cómo va la ruta?");
        Device.waitFor(() -> unread(list, before.getName()).getVisibility() == View.VISIBLE);
        assertEquals("1", unread(list, before.getName()).getText().toString());
    }

    /**
     * Ticking one supervisor and naming the room finishes the create screen with RESULT_OK and the
     * new room's id, and the room holds exactly the driver and that supervisor.
     */
    @Test
    public void newGroupChatWithTickedSupervisorsAndMe() {
        Room mine = createRoom(supervisor(ANA), room());
        Activity list = openChat(routeScreen());
        // Connected once my rooms are listed.
        Device.waitFor(() -> row(list, mine.getName()) != null);
        // The floating button starts the create screen; Device.follow brings up whatever the app
        // started.
        list.findViewById(R.id.fab_group_channel_list).performClick();
        Activity create = Device.follow();
        assertTrue(create instanceof CreateGroupChannelActivity);

        RecyclerView users = create.findViewById(R.id.recycler_select_user);
        Device.waitFor(() -> users.getAdapter().getItemCount() > 0);
        // Idling after the count turns positive lets the rows bind before describe() reads the
        // screen text.
        settle();
        // The supervisors of the driver's organization only.
        assertEquals(2, users.getAdapter().getItemCount());
        // The text dump must name both supervisors of the driver's organization and leave out the
        // one from elsewhere.
        String screen = Device.describe(create);
        assertTrue(screen.contains("Ana Rojas") && screen.contains("Carlos Muñoz") && !screen.contains("Lucía Vera"));
        View createButton = create.findViewById(R.id.button_create_group_channel_create);
        // The button stays disabled until a box is ticked.
        assertFalse(createButton.isEnabled());

        checkBox(users, "Ana Rojas").performClick();
        assertTrue(createButton.isEnabled());
        createButton.performClick();
        String name = room();
        // The name is new, so roomNamed below can find the room by it alone.
        answerNameDialog(name);
        Device.waitFor(create::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // A fresh connection is used, so its room list includes the room the driver just created.
        Room room = roomNamed(supervisor(ANA), name);
        assertEquals(room.getId(), shadowOf(create).getResultIntent().getStringExtra(CreateGroupChannelActivity.EXTRA_NEW_CHANNEL_URL));
        // Compared as sets, so member order does not matter.
        assertEquals(new HashSet<>(Arrays.asList(ME, ANA)), room.getMemberUserIds());
        Device.waitFor(() -> row(list, name) != null);
    }

    /**
     * Two messages are sent before the room opens; the list shows the newest at position 0, so
     * "dos" sits at 0 and "uno" at 1.
     */
    @Test
    public void chatInARoom() {
        CurrentUser ana = supervisor(ANA);
        Room room = createRoom(ana, room());
        send(ana, room, "uno");
        send(ana, room, "dos");
        Activity list = openChat(routeScreen());
        Device.waitFor(() -> row(list, room.getName()) != null);
        row(list, room.getName()).performClick();
        settle();

        RecyclerView messages = list.findViewById(R.id.recycler_group_chat);
        // Waits for the history to arrive before reading any row.
        Device.waitFor(() -> messages.getAdapter().getItemCount() == 2);
        settle();
        assertEquals("dos", message(messages, 0));
        assertEquals("uno", message(messages, 1));
        assertEquals(room.getName(), ((TextView) list.findViewById(R.id.mTextViewChatName)).getText().toString());
        ImageView dot = list.findViewById(R.id.mImageViewStatus);
        Device.waitFor(() -> dot.getVisibility() == View.VISIBLE);
        // The status dot must be both visible and built from the green circle drawable.
        assertEquals(R.drawable.green_circle, shadowOf(dot.getDrawable()).getCreatedFromResId());

        // Send: one row, and Ana's side has it.
        ((EditText) list.findViewById(R.id.edittext_group_chat_message)).setText("Voy en camino");
        // Idling alone must show the new row, so the send adds it without waiting for the server.
        list.findViewById(R.id.button_group_chat_send).performClick();
        settle();
        assertEquals(3, messages.getAdapter().getItemCount());
        assertEquals("Voy en camino", message(messages, 0));
        // One check mark (U+2713) marks a message as sent; the read check below expects two.
        assertEquals("\u2713", status(messages, 0));
        // Read from the supervisor's connection, which proves the message reached the server under
        // the driver's id.
        List<Message> history = history(ana, room);
        assertEquals("Voy en camino", text(history.get(0)));
        assertEquals(ME, history.get(0).getSender().getId());

        // Live: Ana types, the banner shows her name, then goes after a while.
        View banner = list.findViewById(R.id.layout_group_chat_current_event);
        // The callback's result is ignored; only the typing event matters.
        ana.isTypingIn(room.getId(), r -> Unit.INSTANCE);
        Device.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("Ana Rojas está escribiendo…", ((TextView) list.findViewById(R.id.text_group_chat_current_event)).getText().toString());
        // idleFor moves the main looper's clock forward four seconds, which runs the delayed task
        // that hides the banner; plain settle() runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, banner.getVisibility());

        send(ana, room, "tres");
        // Waits for at least four rows, then checks for exactly four, so a duplicate row would
        // fail the test.
        Device.waitFor(() -> messages.getAdapter().getItemCount() >= 4);
        settle();
        assertEquals(4, messages.getAdapter().getItemCount());
        assertEquals("tres", message(messages, 0));

        // Ana reads up to my message: it gets the read tick.
        ana.setReadCursor(room.getId(), history.get(0).getId());
        Device.waitFor(() -> "\u2713\u2713".equals(status(messages, 1)));
    }

    /** Back right after tapping a room: the room's late answers leave the room list showing. */
    @Test
    public void backFromARoomBeforeItLoadedShowsTheRoomList() {
        CurrentUser ana = supervisor(ANA);
        Room room = createRoom(ana, room());
        Activity list = openChat(routeScreen());
        Device.waitFor(() -> row(list, room.getName()) != null);
        row(list, room.getName()).performClick();
        // Back is pressed before settle(), so the room's answers arrive after the screen has
        // already turned back to the list.
        list.onBackPressed();
        settle();
        // Back must switch the screen back to the room list, not close the activity.
        assertFalse(list.isFinishing());
        Device.waitFor(() -> row(list, room.getName()) != null);
    }

    @Test
    public void unreadBadgeOnTheRouteScreen() {
        // The route screen's badge counts unread messages with no chat screen open.
        CurrentUser ana = supervisor(ANA);
        Room room = createRoom(ana, room());
        Activity routes = routeScreen();
        View badge = routes.findViewById(R.id.text_group_channel_list_unread_count);
        // The chat button stays disabled until the connection answers.
        Device.waitFor(() -> routes.findViewById(R.id.layout_chat).isEnabled());
        assertFalse(badge.isShown());

        send(ana, room, "Llámame al llegar");
        Device.waitFor(badge::isShown);

        // Tapping the chat action hides the badge at once; the started chat screen is never built
        // here.
        routes.findViewById(R.id.action_chat).performClick();
        assertFalse(badge.isShown());
    }

    // ---- rules and error paths ----

    @Test
    public void planListShowsTheChatOnceTheRouteSettingsAreKnown() {
        // Logging in lands on the plan list with no route chosen yet.
        Activity plans = Device.login("conductor@drivin.test", "drivin123");
        // The settings come with a route; before that the plan list has no chat.
        assertEquals(View.GONE, plans.findViewById(R.id.layout_chat).getVisibility());
        openRoute(plans);

        // Back on the plan list after the phone was turned: it is built again.
        Activity again = Device.open(plans.getIntent());
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_chat).getVisibility());
        again.findViewById(R.id.action_chat).performClick();
        // The chat button on the rebuilt list must open the chat screen.
        assertTrue(Device.follow() instanceof GroupChannelActivity);
    }

    @Test
    public void chatUserTheServerDoesNotKnowIsRefused() {
        // Renumbering the role in StubServer's user record makes the chat token request fail with
        // HTTP 401.
        Activity plans = Device.login("conductor@drivin.test", "drivin123");
        // The chat hook no longer knows the driver's chat user (the role was renumbered).
        ((ObjectNode) StubServer.user("conductor@drivin.test").get("roles").get(0)).put("id", 199);
        Activity routes = openRoute(plans);
        // The chat button is enabled even when the connection failed, and the failure is shown as
        // a toast.
        Device.waitFor(() -> routes.findViewById(R.id.layout_chat).isEnabled());
        assertEquals("Could not connect to chat: Chat token request failed with HTTP 401", ShadowToast.getTextOfLatestToast());

        // Clears the earlier toast, so the wait below passes only on a new one from the chat
        // screen.
        ShadowToast.reset();
        Activity list = openChat(routes);
        Device.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Could not connect to chat: Chat token request failed with HTTP 401", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler_group_channel_list)).getAdapter().getItemCount());
        // Without a connection there is no one to create a room as.
        list.findViewById(R.id.fab_group_channel_list).performClick();
        settle();
        // No next started activity means the button started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Ticking and unticking turns the button off again, and an empty name creates no room. After
     * process death the rebuilt screen can still create a room.
     */
    @Test
    public void newGroupChatNeedsATickAndAName() {
        CurrentUser carlos = supervisor("902");
        // Counted before anything happens, so a room created by mistake would show as a change.
        int carlosRooms = carlos.getRooms().size();
        Room mine = createRoom(supervisor(ANA), room());
        Activity list = openChat(routeScreen());
        Device.waitFor(() -> row(list, mine.getName()) != null);
        list.findViewById(R.id.fab_group_channel_list).performClick();
        Activity create = Device.follow();
        RecyclerView users = create.findViewById(R.id.recycler_select_user);
        Device.waitFor(() -> users.getAdapter().getItemCount() > 0);
        settle();
        View createButton = create.findViewById(R.id.button_create_group_channel_create);

        checkBox(users, "Carlos Muñoz").performClick();
        // A second click on the same box unticks it.
        checkBox(users, "Carlos Muñoz").performClick();
        assertFalse(createButton.isEnabled());
        checkBox(users, "Carlos Muñoz").performClick();
        assertTrue(createButton.isEnabled());
        createButton.performClick();
        // An empty name must leave the create screen open.
        answerNameDialog("");

        assertFalse(create.isFinishing());
        assertEquals(carlosRooms, carlos.getRooms().size());

        // The system ends the app's process meanwhile; back, naming the room returns to the room list.
        Bundle saved = new Bundle();
        // The state is saved before endProcess clears the app, as Android would do before ending
        // the process.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(create, saved);
        endProcess();
        // setup(saved) runs the whole start-up with the saved Bundle, like a restore in a new
        // process.
        Activity back = Robolectric.buildActivity(CreateGroupChannelActivity.class, create.getIntent()).setup(saved).get();
        RecyclerView again = back.findViewById(R.id.recycler_select_user);
        Device.waitFor(() -> again.getAdapter().getItemCount() > 0);
        settle();
        // The tick is given again, so the test does not depend on selections surviving the
        // restore.
        checkBox(again, "Carlos Muñoz").performClick();
        back.findViewById(R.id.button_create_group_channel_create).performClick();
        answerNameDialog("Ruta norte");
        assertTrue(back.isFinishing());
    }

    @Test
    public void backInTheRoomAfterLeavingTheAppAMessageShowsOnce() {
        CurrentUser ana = supervisor(ANA);
        Room room = createRoom(ana, room());
        send(ana, room, "uno");
        Activity list = openChat(routeScreen());
        Device.waitFor(() -> row(list, room.getName()) != null);
        row(list, room.getName()).performClick();
        settle();
        RecyclerView messages = list.findViewById(R.id.recycler_group_chat);
        Device.waitFor(() -> messages.getAdapter().getItemCount() == 1);

        // The user switches to another app and back: the room fetches and subscribes again.
        mChatController.pause().stop();
        mChatController.restart().resume();
        settle();
        send(ana, room, "dos");
        Device.waitFor(() -> messages.getAdapter().getItemCount() >= 2);
        settle();
        // At least two rows are awaited, then exactly two are required, so a second subscription
        // delivering the message twice would fail.
        assertEquals(2, messages.getAdapter().getItemCount());
        assertEquals("dos", message(messages, 0));

        // Later the system ends the app's process while the room shows; back, the room list shows.
        Bundle saved = new Bundle();
        // The Bundle is written between stop and destroy, in the order Android uses.
        mChatController.pause().stop().saveInstanceState(saved).destroy();
        endProcess();
        // Rebuilt from the list's original intent with the saved state; it must show the room list
        // again.
        Activity back = Robolectric.buildActivity(GroupChannelActivity.class, list.getIntent()).setup(saved).get();
        Device.waitFor(() -> row(back, room.getName()) != null);
    }

    @Test
    public void aMessageAfterLeavingTheChatListStillShowsTheBadge() {
        CurrentUser ana = supervisor(ANA);
        Room room = createRoom(ana, room());
        Activity routes = routeScreen();
        Activity list = openChat(routes);
        Device.waitFor(() -> row(list, room.getName()) != null);
        // Back to the route screen; the room list's connection lives on.
        list.onBackPressed();
        // Back on the room list finishes the activity.
        assertTrue(list.isFinishing());
        mChatController.pause().stop().destroy();
        // The chat screen is gone, so the Device helpers are pointed back at the route screen.
        Device.sCurrent = routes;

        send(ana, room, "¿Dónde estás?");
        Device.waitFor(routes.findViewById(R.id.text_group_channel_list_unread_count)::isShown);
    }

    // ---- helpers: what the user and the other devices do ----

    /** Logs in as the driver and opens today's route, as the user does. */
    private static Activity routeScreen() {
        return openRoute(Device.login("conductor@drivin.test", "drivin123"));
    }

    /**
     * Taps the first plan and Continue, then checks the route screen shows the chat button.
     */
    private static Activity openRoute(Activity plans) {
        Application app = RuntimeEnvironment.getApplication();
        // The tracking service isn't started yet; a device binds nothing then (flags 0).
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TrackingService.class));
        ListView list = plans.findViewById(android.R.id.list);
        // Waits until the plan list has at least one row before tapping row 0.
        Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Each poll calls follow(), which opens a screen the app started, until the detail screen
        // is on top.
        Device.waitFor(() -> Device.follow() instanceof DetailScenarioActivity);
        Device.sCurrent.findViewById(R.id.layout_continue_button).performClick();
        Activity routes = Device.follow();
        assertTrue(routes instanceof RoutesActivity);
        assertEquals(View.VISIBLE, routes.findViewById(R.id.layout_chat).getVisibility());
        return routes;
    }

    /** Taps the chat button; keeps the chat screen's controller so its life cycle can be run. */
    private Activity openChat(Activity from) {
        from.findViewById(R.id.action_chat).performClick();
        // Taking the intent off the queue keeps later follow() calls from opening it a second
        // time.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GroupChannelActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start, post-create, resume and post-resume.
        mChatController = Robolectric.buildActivity(GroupChannelActivity.class, next).setup();
        Device.sCurrent = mChatController.get();
        return Device.sCurrent;
    }

    /** A new process: the application object holds no rooms or chat user, nor the app's singletons anything. */
    private static void endProcess() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.setMyRooms(null);
        app.setmCurrentUser(null);
        Device.newProcess();
    }

    /**
     * Counter plus the last five digits of nanoTime; for example, the third call with nanoTime
     * 12345678 gives "Sala 3-45678".
     */
    private static String room() {
        return "Sala " + (++sRooms) + "-" + System.nanoTime() % 100000;
    }

    /**
     * Runs the main-looper tasks already due without moving its clock forward.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Connects as the given supervisor through the token hook, asking for organization 1, and
     * blocks until the connection answers. Connection events are ignored.
     */
    private static CurrentUser supervisor(String id) {
        StubServer.start();
        ChatManager manager = new ChatManager("v1:us1:YOUR_INSTANCE_ID", id, new AndroidChatkitDependencies(
                new ChatkitTokenProvider("http://127.0.0.1:" + StubServer.PORT + "/hook/v1/chat/token?ido=1&idu=" + id, id)));
        List<CurrentUser> user = new ArrayList<>();
        manager.connect(event -> Unit.INSTANCE, result -> {
            // Only a success is handled: its CurrentUser is stored for the wait below.
            user.add(((Result.Success<CurrentUser, elements.Error>) result).getValue());
            return Unit.INSTANCE;
        });
        Device.waitFor(() -> !user.isEmpty());
        return user.get(0);
    }

    /**
     * Creates a room as the given user with the driver as the only user id passed, and waits for
     * the created room.
     */
    private static Room createRoom(CurrentUser by, String name) {
        List<Room> room = new ArrayList<>();
        by.createRoom(null, name, null, true, null, Collections.singletonList(ME), r -> {
            room.add(((Result.Success<Room, elements.Error>) r).getValue());
            return Unit.INSTANCE;
        });
        Device.waitFor(() -> !room.isEmpty());
        return room.get(0);
    }

    /**
     * Sends one inline text part and waits until the message id comes back.
     */
    private static void send(CurrentUser by, Room room, String text) {
        List<Integer> id = new ArrayList<>();
        by.sendMultipartMessage(room.getId(), Collections.singletonList(new NewPart.Inline(text)), r -> {
            id.add(((Result.Success<Integer, elements.Error>) r).getValue());
            return Unit.INSTANCE;
        });
        Device.waitFor(() -> !id.isEmpty());
    }

    /**
     * Fetches up to 25 messages, oldest first, as the given user sees them.
     */
    private static List<Message> history(CurrentUser by, Room room) {
        List<List<Message>> out = new ArrayList<>();
        by.fetchMultipartMessages(room.getId(), null, Direction.OLDER_FIRST, 25, r -> {
            out.add(((Result.Success<List<Message>, elements.Error>) r).getValue());
            return Unit.INSTANCE;
        });
        Device.waitFor(() -> !out.isEmpty());
        return out.get(0);
    }

    /**
     * Linear scan of the user's rooms by exact name; null when none matches.
     */
    private static Room roomNamed(CurrentUser user, String name) {
        for (Room r : user.getRooms()) if (r.getName().equals(name)) return r;
        return null;
    }

    /**
     * Reads the first part's inline content; it is cast to an inline payload, as send() creates.
     */
    private static String text(Message m) {
        return ((Payload.Inline) m.getParts().get(0).getPayload()).getContent();
    }

    /**
     * Types the name into the latest alert dialog's custom view, presses its positive button and
     * idles, so the result has been handled on return.
     */
    private static void answerNameDialog(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The row of a room, scrolling the list to it as the user would. */
    private static View row(Activity list, String name) {
        RecyclerView rooms = list.findViewById(R.id.recycler_group_channel_list);
        // Null while the activity's layout has no room list, for example while a room shows, so a
        // wait on row() keeps polling.
        if (rooms == null) return null;
        for (int i = 0; i < rooms.getAdapter().getItemCount(); i++) {
            rooms.scrollToPosition(i);
            settle();
            View row = rooms.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.text_group_channel_list_topic)).getText().toString())) return row;
        }
        return null;
    }

    /**
     * The unread counter inside the room's row; row() must find the room first.
     */
    private static TextView unread(Activity list, String name) {
        return row(list, name).findViewById(R.id.text_group_channel_list_unread_count);
    }

    /**
     * Looks only at attached children, so only rows on screen are found; null when no box has this
     * text.
     */
    private static CheckBox checkBox(RecyclerView users, String name) {
        for (int i = 0; i < users.getChildCount(); i++) {
            CheckBox box = users.getChildAt(i).findViewById(R.id.checkbox_selectable_user_list);
            if (name.equals(box.getText().toString())) return box;
        }
        return null;
    }

    /**
     * Scrolls first, because the holder at a position exists only once that row is bound.
     */
    private static String message(RecyclerView messages, int position) {
        messages.scrollToPosition(position);
        settle();
        return ((TextView) messages.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_group_chat_message)).getText().toString();
    }

    /**
     * No scroll here; null when the row is not bound, so a wait on status() keeps polling instead
     * of failing.
     */
    private static String status(RecyclerView messages, int position) {
        RecyclerView.ViewHolder holder = messages.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.text_group_chat_status)).getText().toString();
    }
}
