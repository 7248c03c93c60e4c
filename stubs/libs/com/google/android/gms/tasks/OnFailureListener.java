// Stand-in for Google Play services' tasks API (Play services absent).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
