// Stand-in for AWS Mobile Client (AWS sign-in can't be reached here): loads the configuration and is the credentials provider.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;

public class AWSMobileClient implements AWSCredentialsProvider {

    private static AWSMobileClient sInstance;

    private AWSConfiguration mConfiguration;

    public static synchronized AWSMobileClient getInstance() {
        if (sInstance == null) {
            sInstance = new AWSMobileClient();
        }
        return sInstance;
    }

    public InitializeBuilder initialize(Context context) {
        return new InitializeBuilder(context);
    }

    public AWSConfiguration getConfiguration() {
        return mConfiguration;
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return this;
    }

    public class InitializeBuilder {

        private final Context mContext;

        InitializeBuilder(Context context) {
            mContext = context;
        }

        /**
         * Only builds the configuration from the raw resource; the SDK's version also sets up its
         * credentials, which this stub never has.
         */
        public void execute() {
            mConfiguration = new AWSConfiguration(mContext);
        }
    }
}
