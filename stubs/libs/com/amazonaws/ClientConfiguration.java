// Stand-in for the AWS SDK's client settings (S3 can't be reached here): timeouts and retries of the S3 stand-in.
package com.amazonaws;

public class ClientConfiguration {

    private int mSocketTimeout = 50 * 1000;
    private int mConnectionTimeout = 10 * 1000;
    private int mMaxErrorRetry = 0;

    public void setSocketTimeout(int socketTimeout) {
        mSocketTimeout = socketTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public void setMaxErrorRetry(int maxErrorRetry) {
        mMaxErrorRetry = maxErrorRetry;
    }

    public int getSocketTimeout() {
        return mSocketTimeout;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    public int getMaxErrorRetry() {
        return mMaxErrorRetry;
    }
}
