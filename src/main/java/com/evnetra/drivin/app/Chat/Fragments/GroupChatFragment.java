/*
 * Shows one chat room's messages in a reversed list, sends new text messages, and keeps typing,
 * presence and read-receipt indicators current through the Chatkit client. onCreate reads the room
 * id from the arguments and builds the adapter. onCreateView picks the matching Room and the
 * CurrentUser from MainApplication and wires the input box. onStart calls fetchMessages, which
 * loads messages, fills the adapter, reads the other members' cursors and then subscribes to room
 * events. Library callbacks reach the views only through runOnUi, and hashMapCursor's smallest
 * value is what the adapter marks as read.
 */
package com.evnetra.drivin.app.Chat.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evnetra.drivin.app.Chat.Adapters.GroupChatAdapter;
import com.evnetra.drivin.app.Chat.GroupChannelActivity;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.MainApplication;
import com.evnetra.drivin.app.session.SessionCache;
import com.pusher.chatkit.CurrentUser;
import com.pusher.chatkit.cursors.Cursor;
import com.pusher.chatkit.messages.Direction;
import com.pusher.chatkit.messages.multipart.Message;
import com.pusher.chatkit.messages.multipart.NewPart;
import com.pusher.chatkit.messages.multipart.Part;
import com.pusher.chatkit.messages.multipart.PartType;
import com.pusher.chatkit.messages.multipart.Payload;
import com.pusher.chatkit.presence.Presence;
import com.pusher.chatkit.rooms.Room;
import com.pusher.chatkit.rooms.RoomListeners;
import com.pusher.util.Result;

import elements.Subscription;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class GroupChatFragment extends Fragment {

    static final String LOG_TAG = GroupChatFragment.class.getSimpleName();
    private static final String STATE_CHANNEL_URL = "STATE_CHANNEL_URL";
    private static final String CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHAT";
    private static final String CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_GROUP_CHANNEL_CHAT";

    private static final int CHANNEL_LIST_LIMIT = 30;
    private InputMethodManager mIMM;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    GroupChatAdapter mChatAdapter;

    private Toast toast;

    private EditText mMessageEditText;
    private ImageButton mMessageSendButton;
    private TextView mTextViewChatName;
    ImageView mImageViewStatus;


    private boolean isTyping;
    View mCurrentEventLayout;
    TextView mCurrentEventText;

    private ArrayList<Room> mRooms;
    private Subscription mSubscription;
    /**
     * Set in onDestroy and read in the subscription callback, which may run on another thread;
     * volatile makes the write visible there, so a subscription that arrives late is cancelled at
     * once.
     */
    private volatile boolean mDestroyed;
    /**
     * Count of messages that fetchMessages asks for; each successful fetch adds 10, so successive
     * fetches ask for 25, 35, 45 and so on.
     */
    int limit = 25;

    /**
     * Room id taken from the fragment arguments; it is used both to pick mRoom and to subscribe.
     */
    private String mRoomId;

    Room mRoom;
    CurrentUser mCurrentUser;

    /**
     * Read position of each other member, keyed by user id. getReadCursor fills it and cursor
     * events raise it; the current user's id is never added.
     */
    HashMap<String,Integer> hashMapCursor = new HashMap<>();

    /**
     * To create an instance of this fragment, a Channel URL should be passed.
     *
     * @param channelUrl The URL of a group channel.
     */
    public static GroupChatFragment newInstance(@NonNull String channelUrl) {
        // The id is stored under the key that onCreate reads back into mRoomId, where it is
        // matched against room ids.
        GroupChatFragment fragment = new GroupChatFragment();

        Bundle args = new Bundle();
        args.putString("GROUP_CHANNEL_URL", channelUrl);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so the back handler it installs relies on this being set
        // by the time a back press arrives.
        mIMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        Bundle args = getArguments();
        mRoomId = args.getString("GROUP_CHANNEL_URL");
        toast = Toast.makeText(getActivity(), "nothing", Toast.LENGTH_SHORT);
        Log.d(LOG_TAG, mRoomId);
        // The adapter is given the active vehicle's user id from the session cache. It is built
        // once per fragment instance, so a recreated view reuses it.
        mChatAdapter = new GroupChatAdapter(getActivity(), SessionCache.getCache(getActivity()).getActiveVehicle().getmUserId());
        setUpChatListAdapter();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_chat, container, false);

        MainApplication application = (MainApplication) getActivity().getApplication();
        // May be null, in which case no room is picked and mRoom stays null.
        mRooms = application.getMyRooms();

        // Picks the room whose id matches the argument from the application's cached list. If
        // several match, the last one wins. A new process has no list until the room list
        // connects; the recreated activity then returns to that list.
        if (mRooms != null) for (Room r : mRooms){
            if (r.getId().equals(mRoomId)) {
                mRoom = r;
            }
        }


        // Must be set before onStart, since fetchMessages and every room listener call it.
        mCurrentUser = application.getmCurrentUser();


        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_group_chat);
        mTextViewChatName = (TextView) rootView.findViewById(R.id.mTextViewChatName);
        mImageViewStatus = (ImageView) rootView.findViewById(R.id.mImageViewStatus);

        mCurrentEventLayout = rootView.findViewById(R.id.layout_group_chat_current_event);
        mCurrentEventText = (TextView) rootView.findViewById(R.id.text_group_chat_current_event);
        mMessageEditText = (EditText) rootView.findViewById(R.id.edittext_group_chat_message);
        mMessageSendButton = (ImageButton) rootView.findViewById(R.id.button_group_chat_send);

        // If no room matched, the title falls back to an empty string.
        mTextViewChatName.setText(mRoom != null ? mRoom.getName() : "");
        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text reports typing; an empty box calls with false, which
                // setTypingStatus ignores.
                if (s.length() == 0) {
                    setTypingStatus(false);
                } else {
                    setTypingStatus(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is enabled only while the box has text, and it also starts
                // disabled below.
                if (s.length() > 0) {
                    mMessageSendButton.setEnabled(true);
                } else {
                    mMessageSendButton.setEnabled(false);
                }
            }
        });
        mMessageSendButton.setEnabled(false);
        mMessageSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String userInput = mMessageEditText.getText().toString();
                // Empty input sends nothing. Clearing the box after sending fires the watcher
                // again, which disables the button.
                if (userInput.length() > 0) {

                    sendUserMessage(userInput);
                    mMessageEditText.setText("");

                }

            }
        });
        setUpRecyclerView();
        setHasOptionsMenu(true);


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ((GroupChannelActivity) context).setOnBackPressedListener(new GroupChannelActivity.onBackPressedListener() {
            @Override
            public boolean onBack() {
                // handle backpress here
                mIMM.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
                return false;
            }
        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen fetches again and, through
        // fetchMessages, subscribes again.
        fetchMessages();
    }

    /**
     * Requests up to limit messages with no starting id. The result is handled on the UI thread,
     * and the whole list, rebuilt from scratch, goes to setMessagesList.
     */
    private void fetchMessages(){
        mCurrentUser.fetchMultipartMessages(mRoom.getId(), null, Direction.OLDER_FIRST, limit, result -> {
            if (result instanceof Result.Success) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Raised only on success; a failed fetch leaves the count unchanged, so
                        // the next attempt asks for the same number.
                        limit += 10;
                        List<MessageDetails> mlist = new ArrayList<>();
                        List<Message> list = ((Result.Success<List<Message>, elements.Error>) result).getValue();
                        Log.i(LOG_TAG, "onStart: SUCCESS "+ list.size());
                        for (Message msg : list){
                            for (Part part :msg.getParts()) {
                                // Each inline part becomes its own loaded row. A message with two
                                // inline parts gives two rows, and other part types give none.
                                if (part.getPartType() == PartType.Inline) {
                                    mlist.add(new MessageDetails(
                                            msg.getId(),
                                            MessageDetails.STATE_LOADED,
                                            msg.getSender().getId(),
                                            ((Payload.Inline) part.getPayload()).getContent(),
                                            msg.getSender().getName(),
                                            msg.getCreatedAt(),
                                            "text",
                                            false
                                    ));
                                }

                            }
                        }
                        // An empty result leaves the read cursor alone; otherwise the cursor
                        // points at the first message of the list as returned.
                        if (list.size()>0) {
                            mCurrentUser.setReadCursor(mRoom.getId(), list.get(0).getId());
                        }
                        mChatAdapter.setChannel(mRoom);
                        mChatAdapter.setMessagesList(mlist);
                        // Must run after setMessagesList so the adapter has rows to mark; the int
                        // argument does not change what it does.
                        getReadCursor(0);
                        // Runs after every successful fetch, including the ones a scroll triggers;
                        // subscribeToRoom cancels the previous subscription when the new one
                        // arrives.
                        subscribeToRoom();
                        updateActionBarTitle();


                    }
                });
            }
            if (result instanceof Result.Failure) {
                runOnUi(() -> Toast.makeText(getActivity(), ((Result.Failure<?, elements.Error>) result).getError().getReason(), Toast.LENGTH_SHORT).show());
            }

            // The callback is a Kotlin function, so it must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }
    /**
     * Looks up each other member's cursor with a call that returns its Result directly and stores
     * the positions it finds. A member with no cursor or a failed lookup keeps any value already
     * stored. The read marker is then recomputed.
     */
    final void getReadCursor(int i) {
        for (String userId : mRoom.getMemberUserIds()) {

            if (!userId.equals(mCurrentUser.getId())) {
                Result<Cursor, elements.Error> cursorResult = mCurrentUser.getReadCursor(mRoom.getId(), userId);
                if (cursorResult instanceof Result.Success) {
                    Cursor cursor = ((Result.Success<Cursor, elements.Error>) cursorResult).getValue();

                    hashMapCursor.put(cursor.getUserId(), cursor.getPosition());
                }
            }
        }
        setReadMessagesAdapter();
    }

    /**
     * Passes the smallest stored position to the adapter, the point every tracked member has read
     * up to. For example, {a=12, b=9} passes 9. An empty map leaves the adapter unchanged.
     */
    final void setReadMessagesAdapter(){
        Integer smallest = null;
        for (Map.Entry<String, Integer> entry : hashMapCursor.entrySet()) {
            if (smallest == null || entry.getValue() < smallest) {
                smallest = entry.getValue();
            }

        }
        if (smallest != null) {
            mChatAdapter.setReadMessages(smallest);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Relies on mRoom having been set in onCreateView.
        Log.i("TAG", "onResume: USERS: "+ mRoom.getMemberUserIds().size());

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before unsubscribing, so a subscription callback still in flight cancels its own
        // subscription.
        mDestroyed = true;
        if (mSubscription != null){
            mSubscription.unsubscribe();
        }

    }

    /**
     * Drops the runnable when the fragment has no activity, so callbacks that arrive after detach
     * do nothing.
     */
    private void runOnUi(Runnable r) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }

    private void setUpRecyclerView() {
        mLayoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout puts position 0 at the bottom, so addFirst shows new messages at the
        // bottom and the last position is the oldest row at the top.
        mLayoutManager.setReverseLayout(true);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mChatAdapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Load older messages when the oldest loaded one is reached
                if (mLayoutManager.findLastVisibleItemPosition() == mChatAdapter.getItemCount() - 1) {
                   // Fires on any scroll state change while the top row is visible. With 25 rows
                   // loaded the check is against position 24, and the next request asks for 35.
                   fetchMessages();
                }
            }
        });
    }

    /**
     * Only a true value sends anything; false and a missing room return without a call. Every
     * keystroke that leaves text in the box sends another typing event, and failures are only
     * logged.
     */
    private void setTypingStatus(final boolean typing) {

        if (mRoom == null) {
            return;
        }

        if (typing) {
            mCurrentUser.isTypingIn(mRoom.getId(), result -> {
                if (result instanceof Result.Failure) {
                    Log.e("TAG", "Typing Status Error: " + ((Result.Failure<?, elements.Error>) result).getError().getReason());
                }
                return Unit.INSTANCE;
            });
        }
    }

    /**
     * RoomListeners takes its handlers by position, and those that just return null ignore their
     * event. The subscription uses mRoomId rather than mRoom's id.
     */
    final void subscribeToRoom(){


        RoomListeners listeners;
        listeners = new RoomListeners(
                message -> {
                    return null;
                },
                (message) -> {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // Each inline part is added as a row at position 0. The read cursor
                            // then moves to this message, including messages the current user
                            // sent.
                            for (Part part :message.getParts()) {
                                if (part.getPartType() == PartType.Inline) {
                                    MessageDetails mMessage = new MessageDetails(
                                            message.getId(),
                                            MessageDetails.STATE_LOADED,
                                            message.getSender().getId(),
                                            ((Payload.Inline) part.getPayload()).getContent(),
                                            message.getSender().getName(),
                                            message.getCreatedAt(),
                                            "text",
                                            false
                                    );
                                    mChatAdapter.addFirst(mMessage);
                                    mCurrentUser.setReadCursor(mRoom.getId(), message.getId());
                                }
                            }
                        }
                    });
                    return null;
                },
                aLong -> {
                    return null;
                },
                (user) -> {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // Typing events from the current user are ignored; another user's
                            // typing shows the banner with their name.
                            if (!user.getId().equals(mCurrentUser.getId())) {
                                mCurrentEventLayout.setVisibility(View.VISIBLE);
                                mCurrentEventText.setText(String.format("%s %s", user.getName(), getString(R.string.is_typing)));
                            }
                        }
                    });

                    return null;
                },
                (user) -> {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // Hides the banner when another user stops typing. With several users
                            // typing, the first one to stop hides it.
                            if (!user.getId().equals(mCurrentUser.getId())) {
                                mCurrentEventLayout.setVisibility(View.GONE);
                            }
                        }
                    });

                    return null;
                },
                user -> {
                    return null;
                },
                (user) -> {
                    return null;
                },
                (user) -> {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // The indicator becomes visible on the first presence event. Green
                            // means another user came online; the current user's events and any
                            // offline event both use the unread background drawable, so the last
                            // event decides the image.
                            mImageViewStatus.setVisibility(View.VISIBLE);
                            if (user.getPresence() == Presence.Online.INSTANCE) {
                                if (!user.getId().equals(mCurrentUser.getId())) {
                                    mImageViewStatus.setImageResource(R.drawable.green_circle);
                                } else {
                                    mImageViewStatus.setImageResource(R.drawable.group_channel_unread_background);
                                }
                            } else {
                                mImageViewStatus.setImageResource(R.drawable.group_channel_unread_background);
                            }
                        }
                    });

                    return null;
                },
                (cursor) -> {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // Other users' cursors only move forward: with 9 stored, 15 replaces
                            // it and 7 is ignored. An unseen user is added as is, and the marker
                            // is then recomputed from the minimum.
                            int pos = cursor.getPosition();
                            if (!cursor.getUserId().equals(mCurrentUser.getId())) {
                                if (hashMapCursor.containsKey(cursor.getUserId())) {

                                    for (Map.Entry<String,Integer> entry: hashMapCursor.entrySet()) {
                                        if (entry.getKey().equals(cursor.getUserId())) {
                                            if (cursor.getPosition() > entry.getValue()) {
                                                entry.setValue(pos);
                                            }
                                        }
                                    }
                                } else {
                                    hashMapCursor.put(cursor.getUserId(), cursor.getPosition());
                                }
                                setReadMessagesAdapter();
                            }
                        }
                    });
                    return null;
                },

                (room) -> {
                    return null;
                },
                (id) -> {
                    return null;
                },
                (error) -> {
                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), error.getReason(), Toast.LENGTH_SHORT).show();
                        }
                    });

                    return null;
                }
        );
        mCurrentUser.subscribeToRoomMultipart(mRoomId,listeners, 0, (subscription) -> {
            Log.i(LOG_TAG, "subscribeToRoom: TRUE ");
            // Every fetch subscribes again, so the earlier subscription is cancelled and each
            // event arrives once.
            if (mSubscription != null) mSubscription.unsubscribe();
            mSubscription = subscription;
            // If onDestroy already ran, it found no subscription to cancel, so the new one is
            // cancelled here at once.
            if (mDestroyed) subscription.unsubscribe();
            return Unit.INSTANCE;
        });

    }


    /**
     * The cast needs the host to be a GroupChannelActivity; nothing happens once the fragment is
     * detached.
     */
    final void updateActionBarTitle() {
        String title = mRoom != null ? mRoom.getName() : "";
        if (getActivity() != null) {
            ((GroupChannelActivity) getActivity()).setActionBarTitle(title);
        }
    }

    private void setUpChatListAdapter() {

        mChatAdapter.setItemClickListener(new GroupChatAdapter.OnItemClickListener() {
            @Override
            public void onUserMessageItemClick(final MessageDetails message) {
                if (mChatAdapter.isFailedMessage(message)) {

                } else if (mChatAdapter.isTempMessage(message)) {
                    // Do nothing
                }
            }

        });

        mChatAdapter.setItemLongClickListener(new GroupChatAdapter.OnItemLongClickListener() {
            @Override
            public void onUserMessageItemLongClick(final MessageDetails message, int position) {


            }

        });

    }

    /**
     * Sends the text as a single inline part and, without waiting for the result, adds a pending
     * row at the bottom of the list. The callback only shows a toast and leaves the pending row's
     * state as it is.
     */
    private void sendUserMessage(String text) {

        List<NewPart> parts;
        parts = new ArrayList<NewPart>();
        NewPart.Inline part = new NewPart.Inline(text);
        parts.add(part);

        mCurrentUser.sendMultipartMessage(mRoom.getId(), parts, result -> {

            if (result instanceof Result.Success) {
               runOnUi(() -> Toast.makeText(getActivity(), "SENT "+((Result.Success<?, elements.Error>) result).getValue(), Toast.LENGTH_SHORT).show());

            }

            if (result instanceof Result.Failure) {
                runOnUi(() -> Toast.makeText(getActivity(), ((Result.Failure<?, elements.Error>) result).getError().getReason(), Toast.LENGTH_SHORT).show());

            }
            return Unit.INSTANCE;
        });

        // The pending row has id 0, the current time as createdAt, and no user name.
        mChatAdapter.addFirst(new MessageDetails(text, mCurrentUser.getId()));
    }

    /**
     * Row model for the adapter. The full constructor serves messages from the server, and the
     * short one a local pending send. It is an inner class, so each instance holds a reference to
     * the fragment.
     */
    public class MessageDetails {
        private String state;
        private String userId;
        private String message;
        private String userName;
        /**
         * These defaults only survive through the short constructor; the full one overwrites them
         * all.
         */
        private Date createdAt = new Date() ;
        private String type = "text";
        private int id;
        private boolean read = false;



        public MessageDetails(int id, String state, String userId, String message, String userName, Date createdAt, String type, boolean read) {
            this.id = id;
            this.state = state;
            this.userId = userId;
            this.message = message;
            this.userName = userName;
            this.createdAt = createdAt;
            this.type = type;
            this.read = read;
        }

        /**
         * Leaves id at 0, read false, type text and createdAt at the time of construction.
         */
        public MessageDetails(String message, String userId) {
            this.state = STATE_PENDING;
            this.userId = userId;
            this.message = message;
         }

        /**
         * Fetched and received messages use loaded, and local sends start as pending.
         */
        public final static String STATE_LOADED = "loaded";
        public final static String STATE_FAILED = "failed";
        public final static String STATE_PENDING = "pending";

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public Date getCreatedAt() {
            return createdAt;
        }



        public String getType() {
            return type;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public boolean isRead() {
            return read;
        }

        public void setRead(boolean read) {
            this.read = read;
        }
    }


}
