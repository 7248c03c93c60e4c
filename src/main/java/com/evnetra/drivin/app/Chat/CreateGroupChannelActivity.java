/*
 * Lets the user pick supervisors of the active vehicle's organization from a checkable list and
 * create a chat room with them. Each time the screen starts, it fetches supervisor ids over
 * Retrofit, turns the "users" array into PusherUser rows and gives them to the adapter. Checking
 * or unchecking a row adds or removes that id in mSelectedIds, and the create button is enabled
 * only while that list is non-empty. Pressing create asks for a group name; a non-empty name goes
 * to CurrentUser.createRoom, and on success the new room's id is handed back to the calling screen
 * with RESULT_OK.
 */
package com.evnetra.drivin.app.Chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.evnetra.drivin.app.Chat.Adapters.SelectableUserListAdapter;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.Retrofit.ApiUtils;
import com.evnetra.drivin.app.activities.MainApplication;
import com.evnetra.drivin.app.session.SessionCache;
import com.pusher.chatkit.CurrentUser;
import com.pusher.chatkit.rooms.Room;
import com.pusher.util.Result;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CreateGroupChannelActivity extends AppCompatActivity {

    /**
     * Result-extra key; the value stored under it is the created room's id from Room.getId().
     */
    public static final String EXTRA_NEW_CHANNEL_URL = "EXTRA_NEW_CHANNEL_URL";

    static final int STATE_SELECT_USERS = 0;

    private Toolbar mToolbar;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private SelectableUserListAdapter mListAdapter;
    private Button mCreateButton;
    private ProgressBar mProgressBar;

    /**
     * Ids of checked users in the order they were checked; the create button tracks whether this
     * list is empty.
     */
    private List<String> mSelectedIds;
    private List<Room> mRooms;

    /**
     * Read from MainApplication in onCreate and possibly null; createGroupChannel finishes the
     * screen instead of creating a room in that case.
     */
    private CurrentUser mCurrentUser;

    private List<String> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group_channel);

        mCurrentUser = ((MainApplication) getApplication()).getmCurrentUser();
        mSelectedIds = new ArrayList<>();

        mProgressBar = (ProgressBar) findViewById(R.id.mProgressBar);

        mCreateButton = (Button) findViewById(R.id.button_create_group_channel_create);
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogGroupName(mSelectedIds);
            }
        });
        // Stays disabled until onUserSelected records at least one id.
        mCreateButton.setEnabled(false);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_select_user);
        mListAdapter = new SelectableUserListAdapter(this);

        // The adapter reports each checkbox change; the checked state is passed straight through
        // with the row's user id.
        mListAdapter.setItemCheckedChangeListener(new SelectableUserListAdapter.OnItemCheckedChangeListener() {
            @Override
            public void OnItemChecked(PusherUser pusherUser, boolean isCheckedIn) {
                if (isCheckedIn){
                    onUserSelected(true, pusherUser.getId());
                }else     {
                    onUserSelected(false, pusherUser.getId());
                }
            }


        });

        setUpRecyclerView();
    }

    private void showDialogGroupName(final List<String> mSelectedIds)
    {
        // With no users selected the dialog is never shown.
        if (mSelectedIds.size() == 0) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Drivin");
        final EditText editText = new EditText(this);
        builder.setView(editText);
        builder.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String mensaje = editText.getText().toString();
                // An empty name does nothing, and the dialog still closes because it is a standard
                // positive button.
                if (mensaje.isEmpty()) return;
                createGroupChannel(mSelectedIds, mensaje);
            }

        });
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.create().show();
    }




    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so coming back to this screen reloads the supervisor list and
        // disables the create button while loading.
        getIdSupervisor();
    }

    private void getIdSupervisor(){
        // Organization id comes from the session's cached active vehicle, whose result is used
        // without a null check.
        int companyId = SessionCache.getCache(this).getActiveVehicle().getOrganizationId();
        mCreateButton.setEnabled(false);
        mProgressBar.setVisibility(View.VISIBLE);
        Call<JsonObject> serviceCall = ApiUtils.obtenerCliente(this, ApiUtils.DEFAULT_TIME_OUT)
                .getSupervisorIds(companyId);
        serviceCall.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {

                // Hidden for every response; an error status or an empty body leaves the list
                // unchanged and shows no message.
                mProgressBar.setVisibility(View.INVISIBLE);

                if (response.isSuccessful() && response.body() != null){
                    JsonObject userSupJ = response.body();

                    // Expects a body such as {"users":[{"id":42,"full_name":"..."}]}; getAsString
                    // turns a numeric id 42 into "42".
                    JsonElement users = userSupJ.getAsJsonObject().get("users");
                    JsonArray jUsers = users.getAsJsonArray();
                    List<PusherUser> pusherUserList = new ArrayList<>();
                    for(int i = 0; i < jUsers.size(); i++){
                        PusherUser pusherUser = new PusherUser(jUsers.get(i).getAsJsonObject().get("id").getAsString(),
                                jUsers.get(i).getAsJsonObject().get("full_name").getAsString());
                        pusherUserList.add(pusherUser);
                    }
                    // An empty array keeps whatever list the adapter already had and shows a toast
                    // instead.
                    if (pusherUserList.size() > 0){
                        mListAdapter.setUserList(pusherUserList);
                    }else {
                        Toast.makeText(getApplicationContext(), getString(R.string.no_supervisors_chat), Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                mProgressBar.setVisibility(View.INVISIBLE);
                // Network failures are only logged, so the list stays as it was and the button
                // stays disabled.
                Log.e("TAG", "onFailure: " + t.getLocalizedMessage() );
            }
        });
    }

    public void onUserSelected(boolean isSelected, String userId) {
        if (isSelected) {
            mSelectedIds.add(userId);
        } else {
            // remove(Object) drops the first entry equal to this id string.
            mSelectedIds.remove(userId);
        }

        if (mSelectedIds.size() > 0) {
            mCreateButton.setEnabled(true);
        } else {
            mCreateButton.setEnabled(false);
        }
    }

    private void createGroupChannel(List<String> userIds, String name) {
        // A new process has no chat user until the room list connects again: back to that list.
        if (mCurrentUser == null) {
            finish();
            return;
        }

        // The ids and the dialog's name go to Chatkit; the callback may arrive off the main
        // thread, which is why the failure toast is posted with runOnUiThread.
        mCurrentUser.createRoom(null, name, null, true, null, userIds, result -> {

            if (result instanceof Result.Success) {
                Room room = (Room)((Result.Success) result).getValue();
                Intent returnIntent = new Intent();
                returnIntent.putExtra(EXTRA_NEW_CHANNEL_URL, room.getId());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            } else {
                runOnUiThread(() -> Toast.makeText(this,
                        ((Result.Failure)result).getError().getReason(),
                        Toast.LENGTH_SHORT)
                        .show());
            }

            // The callback is a Kotlin function type, so it must return Unit.
            return Unit.INSTANCE;
        });

    }

    private void setUpRecyclerView() {
        mLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mListAdapter);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    /**
     * Plain id and name pair for one supervisor row; it is an inner class, so each instance keeps
     * a reference to the activity.
     */
    public  class PusherUser{
        String id;
        String name;

        public PusherUser(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
