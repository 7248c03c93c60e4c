// Stand-in for the AWS SDK's HTTP method of a presigned request (S3 can't be reached here).
package com.amazonaws;

public enum HttpMethod {
    GET
}
