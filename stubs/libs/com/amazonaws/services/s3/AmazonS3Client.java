// Stand-in for the AWS SDK's S3 client (S3 can't be reached here): HTTP PUT of a file to <endpoint>/<bucket>/<key>.
package com.amazonaws.services.s3;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class AmazonS3Client implements AmazonS3 {

    private final ClientConfiguration mConfiguration;
    private String mEndpoint;

    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) {
        this(credentialsProvider, new ClientConfiguration());
    }

    /**
     * The credentials provider is ignored, so requests go out unsigned, unlike the SDK's client,
     * which signs each one.
     */
    public AmazonS3Client(AWSCredentialsProvider credentialsProvider, ClientConfiguration configuration) {
        mConfiguration = configuration;
    }

    @Override
    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint;
    }

    @Override
    public void putObject(String bucketName, String key, File file) throws IOException {
        // Tries once, then again up to the configured number of retries.
        for (int attempt = 0; ; attempt++) {
            try {
                put(new URL(mEndpoint + "/" + bucketName + "/" + key), file);
                return;
            } catch (IOException e) {
                // Any IOException is retried, HTTP 4xx replies included, which the SDK's default
                // policy does not retry.
                if (attempt >= mConfiguration.getMaxErrorRetry()) {
                    throw e;
                }
            }
        }
    }

    private void put(URL url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(mConfiguration.getConnectionTimeout());
            connection.setReadTimeout(mConfiguration.getSocketTimeout());
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            String type = URLConnection.guessContentTypeFromName(file.getName());
            connection.setRequestProperty("Content-Type", type != null ? type : "application/octet-stream");
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("S3 upload to " + url + " failed with HTTP " + code);
            }
        } finally {
            connection.disconnect();
        }
    }

    @Override
    public URL generatePresignedUrl(GeneratePresignedUrlRequest request) {
        // Builds an unsigned URL and ignores the method; the SDK adds signing query parameters.
        String url = mEndpoint + "/" + request.getBucketName() + "/" + request.getKey();
        if (request.getExpiration() != null) {
            url += "?Expires=" + request.getExpiration().getTime() / 1000;
        }
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
