// Stand-in for Chatkit's ChatManager (the chat service is gone): gets a token, then joins the process-wide chat store.
package com.pusher.chatkit;

import com.pusher.util.Result;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ChatManager {

    private final String mUserId;
    private final AndroidChatkitDependencies mDependencies;
    private CurrentUser mCurrentUser;
    private boolean mDisconnected;

    /**
     * The instance locator is ignored, where Chatkit uses it to reach the chat instance.
     */
    public ChatManager(String instanceLocator, String userId, AndroidChatkitDependencies dependencies) {
        mUserId = userId;
        mDependencies = dependencies;
    }

    public void connect(final Function1<? super ChatEvent, Unit> listeners,
                        final Function1<? super Result<CurrentUser, elements.Error>, Unit> callback) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Result<CurrentUser, elements.Error> result;
                try {
                    String name = mDependencies.getTokenProvider().fetchToken().optString("name", mUserId);
                    CurrentUser user = ChatStore.get().connect(mUserId, name, listeners);
                    synchronized (ChatManager.this) {
                        if (mDisconnected) ChatStore.get().disconnect(user);
                        mCurrentUser = user;
                    }
                    result = new Result.Success<>(user);
                } catch (IOException e) {
                    result = new Result.Failure<>(new elements.Error("Could not connect to chat: " + e.getMessage()));
                }
                ChatStore.post(callback, result);
            }
        }, "ChatManager-" + mUserId);
        worker.setDaemon(true);
        worker.start();
    }

    // The connection stops getting room events.
    public synchronized void disconnect() {
        mDisconnected = true;
        if (mCurrentUser != null) ChatStore.get().disconnect(mCurrentUser);
    }
}
