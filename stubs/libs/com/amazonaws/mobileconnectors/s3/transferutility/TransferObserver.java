// Stand-in for the AWS S3 TransferUtility's observer of one upload (S3 can't be reached here).
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {

    private final int mId;
    private TransferListener mListener;

    TransferObserver(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setTransferListener(TransferListener listener) {
        mListener = listener;
    }

    public void cleanTransferListener() {
        mListener = null;
    }

    // Each report is delivered on the main looper to the listener set at that moment, if any.
    void postState(final TransferState state) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onStateChanged(mId, state);
            }
        });
    }

    void postProgress(final long bytesCurrent, final long bytesTotal) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onProgressChanged(mId, bytesCurrent, bytesTotal);
            }
        });
    }

    void postError(final Exception ex) {
        post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) mListener.onError(mId, ex);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
