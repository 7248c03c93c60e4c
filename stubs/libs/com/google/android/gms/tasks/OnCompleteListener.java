// Stand-in for Google Play services' tasks API (Play services absent).
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
