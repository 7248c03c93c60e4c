// Stand-in for the AWS S3 TransferUtility (S3 can't be reached here): uploads by HTTP PUT to the endpoint of res/raw/awsconfiguration.json.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.services.s3.AmazonS3;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final AmazonS3 mS3;

    private TransferUtility(AmazonS3 s3, AWSConfiguration configuration) {
        JSONObject s3Config = configuration.optJsonObject("S3TransferUtility");
        if (s3Config == null || s3Config.optString("Endpoint").isEmpty()) {
            throw new IllegalArgumentException("Failed to read S3TransferUtility Endpoint from awsconfiguration.json");
        }
        mS3 = s3;
        mS3.setEndpoint(s3Config.optString("Endpoint"));
    }

    @Deprecated
    public TransferUtility(AmazonS3 s3, Context context) {
        this(s3, new AWSConfiguration(context));
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver upload(final String bucket, final String key, final File file) {
        final TransferObserver observer = new TransferObserver(sNextId.getAndIncrement());
        observer.postState(TransferState.WAITING);
        // Runs on a plain daemon thread; unlike the SDK, nothing is stored, so uploads neither
        // survive the process nor resume.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                observer.postState(TransferState.IN_PROGRESS);
                try {
                    mS3.putObject(bucket, key, file);
                } catch (Exception e) {
                    observer.postError(e);
                    observer.postState(TransferState.FAILED);
                    return;
                }
                // Progress is reported once, after the whole file is sent; the SDK reports it in
                // steps while the upload runs.
                observer.postProgress(file.length(), file.length());
                observer.postState(TransferState.COMPLETED);
            }
        }, "TransferUtility-" + observer.getId());
        worker.setDaemon(true);
        worker.start();
        return observer;
    }

    public static class Builder {

        private Context mContext;
        private AWSConfiguration mConfiguration;
        private AmazonS3 mS3;

        public Builder context(Context context) {
            mContext = context;
            return this;
        }

        public Builder awsConfiguration(AWSConfiguration configuration) {
            mConfiguration = configuration;
            return this;
        }

        public Builder s3Client(AmazonS3 s3) {
            mS3 = s3;
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(mS3, mConfiguration != null ? mConfiguration : new AWSConfiguration(mContext));
        }
    }
}
