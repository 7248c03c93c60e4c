// Stand-in for Firebase Instance ID's result (Firebase is not set up here): the install's token.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String mToken;

    public InstanceIdResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
