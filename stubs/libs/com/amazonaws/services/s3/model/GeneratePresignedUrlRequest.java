// Stand-in for the AWS SDK's presigned URL request (S3 can't be reached here).
package com.amazonaws.services.s3.model;

import com.amazonaws.HttpMethod;

import java.util.Date;

public class GeneratePresignedUrlRequest {

    private final String mBucketName;
    private final String mKey;
    private HttpMethod mMethod = HttpMethod.GET;
    private Date mExpiration;

    public GeneratePresignedUrlRequest(String bucketName, String key) {
        mBucketName = bucketName;
        mKey = key;
    }

    /**
     * Stored but never read: this stub has no getMethod, unlike the SDK.
     */
    public void setMethod(HttpMethod method) {
        mMethod = method;
    }

    public void setExpiration(Date expiration) {
        mExpiration = expiration;
    }

    public String getBucketName() {
        return mBucketName;
    }

    public String getKey() {
        return mKey;
    }

    public Date getExpiration() {
        return mExpiration;
    }
}
