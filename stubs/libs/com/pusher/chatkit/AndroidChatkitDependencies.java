// Stand-in for Chatkit's Android dependencies (the chat service is gone): carries the token provider.
package com.pusher.chatkit;

public class AndroidChatkitDependencies {

    private final ChatkitTokenProvider mTokenProvider;

    public AndroidChatkitDependencies(ChatkitTokenProvider tokenProvider) {
        mTokenProvider = tokenProvider;
    }

    ChatkitTokenProvider getTokenProvider() {
        return mTokenProvider;
    }
}
