// Stand-in for Google Play services' tasks API (Play services absent).
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
