// Stand-in for the AWS SDK's credentials source (AWS sign-in can't be reached here): the stub server asks for none.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
