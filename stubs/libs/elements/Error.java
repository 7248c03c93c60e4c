// Stand-in for pusher-platform's error type (the chat service is gone): an error with a reason.
package elements;

public class Error {

    private final String mReason;

    public Error(String reason) {
        mReason = reason;
    }

    public String getReason() {
        return mReason;
    }
}
