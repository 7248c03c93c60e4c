/*
 * Builds and caches S3 clients and a TransferUtility for one context, after the constructor
 * initializes the shared AWSMobileClient. The three TransferUtility getters share one cached
 * field, so whichever getter runs first decides the S3 client that all later calls get.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.services.s3.AmazonS3Client;

public class UtilS3 {

    private TransferUtility transferUtility;
    private AmazonS3Client amazonS3Client;
    private Context mContext;
    private final AWSMobileClient awsMobileClient;

    public UtilS3(Context context) {
        mContext = context;
        awsMobileClient = AWSMobileClient.getInstance();
        awsMobileClient.initialize(mContext).execute();
    }

    /**
     * Returns the cached utility if any getter already built it, even one built on a different
     * client.
     */
    public TransferUtility getTransferUtility() {
        if (transferUtility == null) {
            transferUtility = TransferUtility.builder()
                    .context(mContext)
                    .awsConfiguration(awsMobileClient.getConfiguration())
                    .s3Client(getS3Client())
                    .build();
        }
        return transferUtility;
    }

    public TransferUtility getDefaultTransferUtility() {
        if (transferUtility == null) {
            // This client has default settings and stays local, so getS3Client still
            // returns the tuned one.
            AmazonS3Client defaultS3Client = new AmazonS3Client(awsMobileClient.getCredentialsProvider());
            transferUtility = TransferUtility.builder()
                    .context(mContext)
                    .awsConfiguration(awsMobileClient.getConfiguration())
                    .s3Client(defaultS3Client)
                    .build();
        }
        return transferUtility;
    }

    /**
     * Lazily creates one client with 30 s socket and connection timeouts and up to five error
     * retries. getTransferUtility and getTransferUtilityDeprecated reuse it.
     */
    public AmazonS3Client getS3Client() {
        if (amazonS3Client == null) {
            ClientConfiguration configuration = new ClientConfiguration();
            configuration.setSocketTimeout(30 * 1000);
            configuration.setConnectionTimeout(30 * 1000);
            configuration.setMaxErrorRetry(5);
            amazonS3Client = new AmazonS3Client(awsMobileClient.getCredentialsProvider(), configuration);
        }
        return amazonS3Client;
    }

    @Deprecated
    public TransferUtility getTransferUtilityDeprecated() {
        if (transferUtility == null) {
            // Uses the older constructor with the tuned client and the application context.
            transferUtility = new TransferUtility(getS3Client(), mContext.getApplicationContext());
        }
        return transferUtility;
    }

}
