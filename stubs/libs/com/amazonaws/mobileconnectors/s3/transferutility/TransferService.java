// Stand-in for the AWS S3 TransferUtility's service (S3 can't be reached here): uploads run on TransferUtility's own threads.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TransferService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
