/*
 * Shows the signed-in user's chat rooms in a swipe-to-refresh list fed by a Chatkit connection.
 * Each resume or swipe disconnects any previous ChatManager and connects a new one for the active
 * vehicle's user and organization. The connect result fills the shared myRooms list and the
 * adapter, while room events update single rows. Both callbacks hop to the UI thread and do
 * nothing once the fragment is detached. Opening a room or the create screen first copies myRooms
 * and mCurrentUser into the application object, so those screens see the state from the last
 * successful connect.
 */
package com.evnetra.drivin.app.Chat.Fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.evnetra.drivin.app.Chat.Adapters.GroupChannelListAdapter;
import com.evnetra.drivin.app.Chat.CreateGroupChannelActivity;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.activities.MainApplication;
import com.evnetra.drivin.app.session.SessionCache;
import com.pusher.chatkit.AndroidChatkitDependencies;
import com.pusher.chatkit.ChatEvent;
import com.pusher.chatkit.ChatManager;
import com.pusher.chatkit.ChatkitTokenProvider;
import com.pusher.chatkit.CurrentUser;
import com.pusher.chatkit.rooms.Room;
import com.pusher.util.Result;

import java.util.ArrayList;

public class GroupChannelListFragment extends Fragment{
    private static final String TAG = GroupChannelListFragment.class.getSimpleName();

    private static final int CHANNEL_LIST_LIMIT = 15;
    private static final String CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHANNEL_LIST";
    private static final String CHANNEL_HANDLER_ID = "CHANNEL_HANDLER_GROUP_CHANNEL_LIST";

    public static final String EXTRA_GROUP_CHANNEL_URL = "GROUP_CHANNEL_URL";

    /**
     * Request code that tags the create-room screen started from the floating button.
     */
    private static final int INTENT_REQUEST_NEW_GROUP_CHANNEL = 302;

    SwipeRefreshLayout mSwipeRefresh;
    private FloatingActionButton mCreateChannelFab;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    GroupChannelListAdapter mChannelListAdapter;

    CurrentUser mCurrentUser;
    /**
     * The same list object is kept for the fragment's life. A successful connect clears and
     * refills it rather than replacing it, and this object is what goes to the adapter and the
     * application.
     */
    ArrayList<Room> myRooms = new ArrayList<Room>();
    private String userId;
    /**
     * Holds the one live connection. refreshChannelList disconnects the previous manager before
     * storing a new one, and onDestroy disconnects and clears it.
     */
    private ChatManager mChatManager;

    public static GroupChannelListFragment newInstance() {
        GroupChannelListFragment fragment = new GroupChannelListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_channel_list, container, false);


        // The active vehicle's user id serves both as the Chatkit user id and as the idu parameter
        // of the token URL.
        userId = String.valueOf(SessionCache.getCache(getActivity()).getActiveVehicle().getmUserId());
        Log.i(TAG, "onCreateView: " + userId);


        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_group_channel_list);
        mSwipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout_group_channel_list);
        mCreateChannelFab = (FloatingActionButton) rootView.findViewById(R.id.fab_group_channel_list);

        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until the completion callback of the new connect turns it
                // off, whether that connect succeeds or fails.
                mSwipeRefresh.setRefreshing(true);
                refresh();
            }
        });

        mCreateChannelFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next screen reads the rooms and user from the application object, so
                // nothing opens until a connect has succeeded.
                if (mCurrentUser == null) return;
                MainApplication app=(MainApplication)getActivity().getApplication();
                app.setMyRooms(myRooms);
                app.setmCurrentUser( mCurrentUser );

                Intent intent = new Intent(getContext(), CreateGroupChannelActivity.class);
                startActivityForResult(intent, INTENT_REQUEST_NEW_GROUP_CHANNEL);
            }
        });

        // The adapter must exist before setUpRecyclerView, which attaches it to the list, and
        // before setUpChannelListAdapter, which sets its listeners.
        mChannelListAdapter = new GroupChannelListAdapter(getActivity());
        setUpRecyclerView();
        setUpChannelListAdapter();

        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Every return to this fragment reconnects from scratch, so the list is rebuilt from the
        // server's room list on each resume.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // A manager exists only once a refresh has run; the field is cleared after disconnecting
        // so it never points at a closed connection.
        if (mChatManager != null) {
            mChatManager.disconnect();
            mChatManager = null;
        }
        super.onDestroy();
    }

    private void setUpRecyclerView() {
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mChannelListAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                mLayoutManager.findLastVisibleItemPosition();
                mChannelListAdapter.getItemCount();
            }
        });
    }

    private void setUpChannelListAdapter() {
        // Room rows are created only by the connect callbacks, so a tap always refers to a room
        // received from the current or an earlier connection.
        mChannelListAdapter.setOnItemClickListener(new GroupChannelListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Room room) {
                enterGroupChannel(room);
            }
        });

        mChannelListAdapter.setOnItemLongClickListener(new GroupChannelListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(Room room) {
            }
        });
    }

    /**
     * Publishes the rooms and current user to the application object, then swaps the list out for
     * the chat screen of the tapped room. addToBackStack lets Back return to this list.
     */
    void enterGroupChannel(Room room) {
        MainApplication app=(MainApplication)getActivity().getApplication();
        app.setMyRooms(myRooms);
        app.setmCurrentUser( mCurrentUser );
        GroupChatFragment fragment = GroupChatFragment.newInstance(room.getId());
        getFragmentManager().beginTransaction()
                .replace(R.id.container_group_channel, fragment)
                .addToBackStack(null)
                .commit();
    }



    private void refresh() {
        refreshChannelList(CHANNEL_LIST_LIMIT);

    }
    public class ConnectAsyncTask extends AsyncTask<Void, Void, Result<CurrentUser, elements.Error>>
    {

        @Override
        protected void onPostExecute(Result<CurrentUser, elements.Error> ucurrentUserResult)
        {
            super.onPostExecute( ucurrentUserResult );
        }

        @Override
        protected Result<CurrentUser, elements.Error> doInBackground(Void... voids)
        {
            return null;
        }
    }

    private void refreshChannelList(final int numChannels) {
        // Host string plus the active vehicle's organization and user, e.g. organization 7 and
        // user 42 give host + "/hook/v1/chat/token?ido=7&idu=42"; the token provider fetches
        // credentials from this URL.
        String tokenUrl=getString( R.string.api_web_host )+"/hook/v1/chat/token?ido="+ SessionCache.getCache(getActivity()).getActiveVehicle().getOrganizationId() +"&idu="+userId;

        // Closing the old connection first keeps a repeated refresh from leaving two connections
        // that would both push events into the same adapter.
        if (mChatManager != null) {
            mChatManager.disconnect();
        }
        ChatManager chatManager = new ChatManager(
                "v1:us1:YOUR_INSTANCE_ID",
                userId,
                new AndroidChatkitDependencies(new ChatkitTokenProvider(tokenUrl,
                        userId))

        );
        mChatManager = chatManager;

        // connect takes two callbacks: the first receives ongoing chat events, the second receives
        // the Result of the connection attempt once. Each returns null to satisfy the callback's
        // return type.
        chatManager.connect(
                chatEvent ->{
                    // Both connect callbacks post their work to the UI thread before touching the
                    // adapter or views. The connection outlives this fragment, so once it is
                    // detached its callbacks are dropped.
                    if (getActivity() == null) return null;
                    getActivity().runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Only AddedToRoom and RoomUpdated change the list, each by passing
                            // the event's room to updateOrInsert; every other event type is
                            // ignored. Exceptions are printed and swallowed, so one bad event
                            // cannot crash the UI thread.
                            if (chatEvent instanceof ChatEvent.AddedToRoom) {
                                try {
                                    mChannelListAdapter.updateOrInsert( ((ChatEvent.AddedToRoom)chatEvent).getRoom() );
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                            else if (chatEvent instanceof ChatEvent.RoomUpdated) {
                                try {
                                    mChannelListAdapter.updateOrInsert( ((ChatEvent.RoomUpdated)chatEvent).getRoom() );
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
                    return null;
                },
                result -> {
                    if (getActivity() == null) return null;
                    getActivity().runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Turns the spinner off for success and failure alike, so a failed
                            // swipe does not leave it spinning.
                            if(mSwipeRefresh.isRefreshing()) {
                                mSwipeRefresh.setRefreshing(false);
                            }
                            if (result instanceof Result.Success) {
                                // Example: a user in 3 rooms ends with myRooms holding exactly
                                // those 3 and the adapter showing 3 rows. Rows added earlier by
                                // events are replaced by this full list.
                                mCurrentUser = ((Result.Success<CurrentUser, elements.Error>) result).getValue();
                                Log.i( "Pusher", "TOTAL CHATS "+mCurrentUser.getRooms().size());
                                myRooms.clear();
                                myRooms.addAll(mCurrentUser.getRooms());
                                mChannelListAdapter.setGroupChannelList(myRooms);
                            }
                            // On failure the error's reason appears as a short toast. mCurrentUser
                            // and myRooms keep their previous values, so the list keeps what it
                            // already showed.
                            if( result instanceof Result.Failure){
                                System.out.print(result);

                                Toast.makeText(getActivity(),
                                        ((Result.Failure<CurrentUser, elements.Error>) result).getError().getReason()
                                        , Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    return null;
                }
        );
    }

}
