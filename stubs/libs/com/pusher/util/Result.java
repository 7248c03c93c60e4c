// Stand-in for pusher-platform's Result (the chat service is gone): a value or an error with a reason.
package com.pusher.util;

public abstract class Result<A, B extends elements.Error> {

    public static final class Success<A, B extends elements.Error> extends Result<A, B> {

        private final A mValue;

        public Success(A value) {
            mValue = value;
        }

        public A getValue() {
            return mValue;
        }
    }

    public static final class Failure<A, B extends elements.Error> extends Result<A, B> {

        private final B mError;

        public Failure(B error) {
            mError = error;
        }

        public B getError() {
            return mError;
        }

        @Override
        public String toString() {
            return "Failure(" + mError.getReason() + ")";
        }
    }
}
