// Stand-in for Crashlytics Answers analytics (not reachable here): events are dropped.
package com.crashlytics.android.answers;

public class Answers {

    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
    }
}
