// Stand-in for the AWS SDK's S3 client interface (S3 can't be reached here): the stub server plays S3.
package com.amazonaws.services.s3;

import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface AmazonS3 {

    void setEndpoint(String endpoint);

    void putObject(String bucketName, String key, File file) throws IOException;

    URL generatePresignedUrl(GeneratePresignedUrlRequest request);
}
