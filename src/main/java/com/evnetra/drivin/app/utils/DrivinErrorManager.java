/*
 * Pairs each status with a numeric code, a fixed English message and, for some statuses, a string
 * resource for users, and maps codes or messages back to statuses. Both lookups scan
 * Status.values() in declaration order and fall back to UNKNOWN_ERROR when nothing matches, so
 * they never return null. getUserMessage gives localized text only for statuses built with a
 * resource id. The rest return null, so callers need their own fallback text.
 */
package com.evnetra.drivin.app.utils;

import android.content.Context;
import android.support.annotation.Nullable;

import com.evnetra.drivin.app.R;

public class DrivinErrorManager {

    /**
     * Success is 0 and the errors take every value from 10 to 23 exactly once. Keep codes unique,
     * because getStatusFromCode returns the first constant that matches.
     */
    private static final int CODE_STATUS_OK = 0;
    private static final int CODE_DUPLICATED_LOGIN = 22;
    private static final int ERROR_CODE_ACCOUNT_DELETED = 11;
    private static final int ERROR_CODE_INVALID_CREDENTIALS = 12;
    private static final int ERROR_CODE_UNKNOWN_SERVER_ERROR = 13;
    private static final int ERROR_CODE_PERMISSIONS_DENIED = 14;
    private static final int ERROR_CODE_GPS_DISABLED = 15;
    private static final int ERROR_CODE_WRONG_CREDENTIALS = 16;
    private static final int ERROR_CODE_FAILED_TO_CREATE_ACCOUNT = 17;
    private static final int ERROR_CODE_CREDENTIALS_INVALID_FORMAT = 18;
    private static final int ERROR_CODE_UNEXPECTED_SERVER_RESPONSE = 19;
    private static final int ERROR_CODE_NETWORK_ERROR = 20;
    private static final int ERROR_CODE_ACCOUNT_NOT_SET = 21;
    private static final int ERROR_CODE_CONNECTION_ERROR = 23;
    private static final int ERROR_CODE_UNKNOWN_ERROR = 10;

    /**
     * getStatusFromMessage compares these strings with equals, so the match is case- and
     * whitespace-sensitive. For example, "ok" does not map to OK.
     */
    private static final String MSG_STATUS_OK = "OK";
    private static final String ERROR_MSG_DUPLICATED_LOGIN = "Duplicated Login";
    private static final String ERROR_MSG_UNKNOWN_ERROR = "Unknown Error";
    private static final String ERROR_MSG_ACCOUNT_NOT_SET = "Account Not Set";
    private static final String ERROR_MSG_ACCOUNT_DELETED = "Account Deleted";
    private static final String ERROR_MSG_CONNECTION_ERROR = "Connection Error";
    private static final String ERROR_MSG_INVALID_CREDENTIALS = "Invalid Credentials";
    private static final String ERROR_MSG_UNKNOWN_SERVER_ERROR = "Unknown Server Error";
    private static final String ERROR_MSG_PERMISSIONS_DENIED = "Permissions Denied";
    private static final String ERROR_MSG_GPS_DISABLED = "GPS Disabled";
    private static final String ERROR_MSG_WRONG_CREDENTIALS = "Wrong Username or Password";
    private static final String ERROR_MSG_CREDENTIALS_INVALID_FORMAT = "Username and Password invalid format";
    private static final String ERROR_MSG_FAILED_TO_CREATE_ACCOUNT = "Failed To Create Account";
    private static final String ERROR_MSG_UNEXPECTED_SERVER_RESPONSE = "Unexpected Server Response";
    private static final String ERROR_MSG_NETWORK_ERROR = "Network Error";

    /**
     * For example, 14 returns PERMISSIONS_DENIED, while 99 returns UNKNOWN_ERROR, just as 10 does,
     * so callers cannot tell an unknown code from code 10.
     */
    public static Status getStatusFromCode(int code) {
        Status status = Status.UNKNOWN_ERROR;

        for (Status s : Status.values()) {
            if (s.getStatusCode() == code) {
                status = s;
                break;
            }
        }
        return status;
    }

    /**
     * A null message matches nothing and yields UNKNOWN_ERROR, because equals is called on each
     * constant's message rather than on the argument.
     */
    public static Status getStatusFromMessage(String message) {
        Status status = Status.UNKNOWN_ERROR;

        for (Status s : Status.values()) {
            if (s.getStatusMessage().equals(message)) {
                status = s;
                break;
            }
        }
        return status;
    }

    /**
     * NETWORK_ERROR and CONNECTION_ERROR keep distinct codes and messages but share the
     * network_error resource, so users see the same text for both.
     */
    public enum Status {
        OK(CODE_STATUS_OK, MSG_STATUS_OK),
        DUPLICATED_LOGIN(CODE_DUPLICATED_LOGIN, ERROR_MSG_DUPLICATED_LOGIN),
        UNKNOWN_ERROR(ERROR_CODE_UNKNOWN_ERROR, ERROR_MSG_UNKNOWN_ERROR),
        ACCOUNT_NOT_SET(ERROR_CODE_ACCOUNT_NOT_SET, ERROR_MSG_ACCOUNT_NOT_SET),
        ACCOUNT_DELETED(ERROR_CODE_ACCOUNT_DELETED, ERROR_MSG_ACCOUNT_DELETED, R.string.task_alert_account_not_found),
        INVALID_CREDENTIALS(ERROR_CODE_INVALID_CREDENTIALS, ERROR_MSG_INVALID_CREDENTIALS, R.string.task_alert_invalid_token),
        SERVER_ERROR(ERROR_CODE_UNKNOWN_SERVER_ERROR, ERROR_MSG_UNKNOWN_SERVER_ERROR),
        PERMISSIONS_DENIED(ERROR_CODE_PERMISSIONS_DENIED, ERROR_MSG_PERMISSIONS_DENIED, R.string.dialog_alert_gps_permissions_not_granted_message),
        GPS_DISABLED(ERROR_CODE_GPS_DISABLED, ERROR_MSG_GPS_DISABLED, R.string.dialog_alert_gps_not_enabled_message),
        WRONG_CREDENTIALS(ERROR_CODE_WRONG_CREDENTIALS, ERROR_MSG_WRONG_CREDENTIALS, R.string.task_alert_wrong_credentials),
        CREDENTIALS_INVALID_FORMAT(ERROR_CODE_CREDENTIALS_INVALID_FORMAT, ERROR_MSG_CREDENTIALS_INVALID_FORMAT, R.string.task_alert_missing_credentials),
        FAILED_TO_CREATE_ACCOUNT(ERROR_CODE_FAILED_TO_CREATE_ACCOUNT, ERROR_MSG_FAILED_TO_CREATE_ACCOUNT, R.string.task_alert_failed_to_create_user_account),
        UNEXPECTED_SERVER_RESPONSE(ERROR_CODE_UNEXPECTED_SERVER_RESPONSE, ERROR_MSG_UNEXPECTED_SERVER_RESPONSE, R.string.task_alert_unexpected_server_response),
        NETWORK_ERROR(ERROR_CODE_NETWORK_ERROR, ERROR_MSG_NETWORK_ERROR, R.string.network_error),
        CONNECTION_ERROR(ERROR_CODE_CONNECTION_ERROR, ERROR_MSG_CONNECTION_ERROR, R.string.network_error);

        private int mStatusCode;
        private String mStatusMessage;
        /**
         * Stays 0 for constants built with the two-argument constructor. getUserMessage treats 0
         * as no resource, since Android never assigns 0 as a resource id.
         */
        private int mUserMessageResource;

        /**
         * OK, DUPLICATED_LOGIN, UNKNOWN_ERROR, ACCOUNT_NOT_SET and SERVER_ERROR use this form and
         * so have no user message.
         */
        Status(int statusCode, String statusMessage) {
            mStatusCode = statusCode;
            mStatusMessage = statusMessage;
        }

        Status(int statusCode, String statusMessage, int userMessageResource) {
            mStatusCode = statusCode;
            mStatusMessage = statusMessage;
            mUserMessageResource = userMessageResource;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        public String getStatusMessage() {
            return mStatusMessage;
        }

        @Nullable
        public String getUserMessage(Context context) {
            return mUserMessageResource != 0 ? context.getString(mUserMessageResource) : null;
        }
    }

}
