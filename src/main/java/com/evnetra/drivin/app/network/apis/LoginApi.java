/*
 * Logs a user in by posting an email, a password and a push token, then turns the server reply or
 * the failure into a TaskResponse status. executeLogin checks the inputs and runs this API
 * synchronously through NetworkManager, waiting up to the configured timeout. It then requires a
 * successful reply with an auth token and a parsable server time. Error replies that carry a body
 * are parsed with Gson to recover the server's message. The nested request types shape the JSON
 * that is sent, and the response types map the user, token, roles, server time and log setting
 * that come back.
 */
package com.evnetra.drivin.app.network.apis;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.network.JacksonRequest;
import com.evnetra.drivin.app.network.NetworkManager;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.tasks.TaskResponse;
import com.evnetra.drivin.app.utils.DrivinErrorManager;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LoginApi extends AbstractApi<LoginApi.LoginRequest, LoginApi.LoginResponse> {

    private String mUsername;
    private String mPassword;
    private String mTokenPush;
    private Context mContext;

    /**
     * Blocks the calling thread on the request future until the reply arrives or the timeout
     * passes, and returns a status in every case instead of throwing.
     */
    public static TaskResponse<LoginApi.LoginResponse> executeLogin(Context context,String username, String password, String firebaseDeviceToken) {

        TaskResponse taskResponse;

        // A null or empty username or password returns CREDENTIALS_INVALID_FORMAT with no
        // ApiResponse and no network call.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            taskResponse = new TaskResponse<>(DrivinErrorManager.Status.CREDENTIALS_INVALID_FORMAT, null);
            return taskResponse;
        }

        final NetworkManager networkManager = NetworkManager.getNetworkManager(context);
        // Timeout in milliseconds read from app resources and used for the future wait below.
        final int timeout =
                context.getResources().getInteger(R.integer.default_request_timeout_ms);

        // logging in
        final LoginApi loginApi = new LoginApi(context, username, password, firebaseDeviceToken);
        // The future completes with the ApiResponse, or fails with an ExecutionException that
        // wraps the Volley error.
        final RequestFuture future = networkManager.executeSyncRequest(loginApi);

        try {
            ApiResponse<LoginResponse> apiResponse =
                    (ApiResponse<LoginResponse>) future.get(timeout, TimeUnit.MILLISECONDS);

            LoginResponse loginResponse = apiResponse.getBody();

            // A missing body, a false success flag, or a missing auth_token are all reported as
            // WRONG_CREDENTIALS; the ApiResponse is kept so callers can still read the server
            // message.
            if (loginResponse == null || (!loginResponse.isSuccess() ||
                    loginResponse.getAuthToken() == null)) {
                taskResponse = new TaskResponse<>(DrivinErrorManager.Status.WRONG_CREDENTIALS,
                        apiResponse);
                return taskResponse;
            }

            // Checking if server time was successfully parsed
            final long serverTimestamp = loginResponse.getParsedDateTime();
            // -1 is the sentinel from getParsedDateTime for a missing or unparsable datetime, so a
            // login with accepted credentials but no usable server time is rejected.
            if (serverTimestamp == -1) {
                taskResponse = new TaskResponse<>(
                        DrivinErrorManager.Status.UNEXPECTED_SERVER_RESPONSE,
                        apiResponse);
                return taskResponse;
            }

            // Reached only after success, an auth token and a valid server time have all been
            // confirmed.
            taskResponse = new TaskResponse<>(DrivinErrorManager.Status.OK, apiResponse);
        }
        catch(InterruptedException | TimeoutException e) {
            // An interrupted or timed-out wait becomes NETWORK_ERROR with no ApiResponse.
            e.printStackTrace();
            taskResponse = new TaskResponse<>(DrivinErrorManager.Status.NETWORK_ERROR, null);
        }
        catch (ExecutionException e) {
            // The cause carries the HTTP status and body whenever the server actually answered.
            VolleyError volleyError = (VolleyError) e.getCause();
            // A null networkResponse means no HTTP reply was received; that case skips the parsing
            // and falls through to NETWORK_ERROR.
            if (volleyError.networkResponse != null) {
                String body = new String(volleyError.networkResponse.data);

                try {
                    // Gson reads the error body as a flat map, so {"message":"Session active"}
                    // yields "Session active"; a body that is not a JSON object makes fromJson
                    // throw and lands in the catch below.
                    HashMap<String, String> responseError =
                            new Gson().fromJson(body, new HashMap<String,String>().getClass());
                    LoginResponse loginResponse = new LoginResponse();

                    if (responseError != null) {
                        loginResponse.setMessage(responseError.get("message"));
                    }
                    else {
                        // Gson returns null for an empty body, so the generic unknown-error text
                        // is used instead.
                        loginResponse.setMessage(DrivinErrorManager.Status.UNKNOWN_ERROR
                                .getStatusMessage());
                    }

                    // Every error body that parses is reported as DUPLICATED_LOGIN, carrying that
                    // status's own code rather than the HTTP status code.
                    ApiResponse apiResponse = new ApiResponse(
                            DrivinErrorManager.Status.DUPLICATED_LOGIN.getStatusCode(),
                            loginResponse);
                    taskResponse = new TaskResponse<>(DrivinErrorManager.Status.DUPLICATED_LOGIN,
                            apiResponse);
                    return taskResponse;
                } catch (Exception f) {
                    // An unparsable error body gets the localized unknown-error string, keeps the
                    // real HTTP status code, and is recorded in Answers together with the
                    // username.
                    LoginResponse loginResponse = new LoginResponse();
                    loginResponse.setMessage(context.getString(R.string.unknown_error));
                    ApiResponse apiResponse = new ApiResponse(volleyError.networkResponse.statusCode,
                            loginResponse);

                    Answers.getInstance().logCustom(new CustomEvent("JSON parse error on login")
                            .putCustomAttribute("username", username));

                    taskResponse = new TaskResponse<>(DrivinErrorManager.Status.UNKNOWN_ERROR,
                            apiResponse);
                    return taskResponse;
                }
            }
            // Reached only when there was no HTTP response to inspect, since both parsing branches
            // above return.
            taskResponse = new TaskResponse<>(DrivinErrorManager.Status.NETWORK_ERROR, null);
        }

        return taskResponse;
    }

    public LoginApi(Context context, String username, String password, String tokenPush) {
        mContext = context;
        mUsername = username;
        mPassword = password;
        // Without a caller-supplied token, the Firebase instance id is read; any exception from
        // that lookup falls back to the push token saved in SessionCache, which may itself be
        // null.
        if (tokenPush == null) {
            try {
                InstanceIdResult instanceToken = FirebaseInstanceId.getInstance().
                        getInstanceId().getResult();
                tokenPush = instanceToken.getToken();
            } catch (Exception e) {
                tokenPush = SessionCache.getCache(mContext).getTokenPush();
            }
        }
        mTokenPush = tokenPush;
    }

    @Override
    public Request buildRequest() {
        LoginRequest login = new LoginRequest(mUsername, mPassword, mTokenPush);
        // Appends the device clock in epoch milliseconds as the current_time query parameter.
        String options = "?current_time=" + System.currentTimeMillis();
        String url = API.LOGIN.getUrl(mContext, true) + options;

        // Uses the plain JacksonRequest and a login URL built with true, unlike the other APIs
        // here, which use JacksonAuthenticatedRequest.
        return new JacksonRequest<>(mContext, Request.Method.POST, url,
                LoginResponse.class, getBodyAsJson(login), getListener(), getErrorListener());
    }

    /**
     * Produces {"user": {"email": ..., "password": ..., "token_push": ...}}; the username is sent
     * under the "email" key.
     */
    public static class LoginRequest {

        public static class User {
            private String mUsername;
            private String mPassword;
            private String mTokenPush;

            public User(String username, String password, String tokenPush) {
                mUsername = username;
                mPassword = password;
                mTokenPush = tokenPush;
            }

            @JsonProperty("email")
            public String getUsername() {
                return mUsername;
            }

            @JsonProperty("password")
            public String getPassword() {
                return mPassword;
            }

            @JsonProperty("token_push")
            public String getTokenPush() { return mTokenPush; }
        }

        private User mUser;

        public LoginRequest(String username, String password, String tokenPush) {
            mUser = new User(username, password, tokenPush);
        }

        @JsonProperty("user")
        public User getUser() {
            return mUser;
        }
    }

    /**
     * Unknown keys in the login reply are ignored, so fields not mapped here do not break parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LoginResponse {

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class UserResponse {
            private int mUserId;
            private String mEmail;
            private String mFullName;

            @JsonProperty("id")
            public int getUserId() {
                return mUserId;
            }

            @JsonProperty("id")
            public void setUserId(int userId) {
                mUserId = userId;
            }

            @JsonProperty("email")
            public String getEmail() {
                return mEmail;
            }

            @JsonProperty("email")
            public void setEmail(String email) {
                this.mEmail = email;
            }
            @JsonProperty("full_name")
            public String getFullName() {
                return mFullName;
            }

            @JsonProperty("full_name")
            public void setFullName(String fullName) {
                this.mFullName = fullName;
            }
        }

        /**
         * expires_at is kept as the raw server string and is not parsed by this class.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class DrivinToken {
            private String mToken;
            private String mExpirationDate;

            @JsonProperty("token")
            public String getToken() {
                return mToken;
            }

            @JsonProperty("token")
            public void setToken(String token) {
                mToken = token;
            }

            @JsonProperty("expires_at")
            public String getExpirationDate() {
                return mExpirationDate;
            }

            @JsonProperty("expires_at")
            public void setExpirationDate(String expirationDate) {
                mExpirationDate = expirationDate;
            }
        }

        /**
         * Only organization_id is annotated; Jackson's default naming maps the other accessors to
         * the same snake_case keys, for example isIs_assistant to is_assistant and
         * getOrganization_name to organization_name.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Roles implements Serializable {
            private int organization_id;
            private boolean is_assistant;
            private int id;
            private boolean chat;
            private String organization_name;

            @JsonProperty("organization_id")
            public int getOrganization_id() {
                return organization_id;
            }

            @JsonProperty("organization_id")
            public void setOrganization_id(int organization_id) {
                this.organization_id = organization_id;
            }

            public boolean isIs_assistant() {
                return is_assistant;
            }

            public void setIs_assistant(boolean is_assistant) {
                this.is_assistant = is_assistant;
            }

            public int getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public boolean isChat() {
                return chat;
            }

            public void setChat(boolean chat) {
                this.chat = chat;
            }

            public String getOrganization_name() {
                return organization_name;
            }

            public void setOrganization_name(String organization_name) {
                this.organization_name = organization_name;
            }
        }

        private boolean mSuccess;
        /**
         * Stays false when the reply omits require_change_password.
         */
        private boolean mRequireChangePassword = false;
        private String mMessage;
        private DrivinToken mToken;
        private UserResponse mUser;
        private String mDateTime;
        /**
         * keep_log stays 0 and roles stays null when the reply leaves those keys out.
         */
        private int keep_log;
        private ArrayList<Roles> roles;

        /**
         * Expects a zone after the seconds, such as +0000; each response holds its own formatter,
         * so SimpleDateFormat's mutable parse state is not shared between responses.
         */
        private SimpleDateFormat mSimpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

        @JsonProperty("success")
        public boolean isSuccess() {
            return mSuccess;
        }

        @JsonProperty("success")
        public void setSuccess(boolean success) {
            mSuccess = success;
        }

        @JsonProperty("require_change_password")
        public boolean getRequireChangePassw() {
            return mRequireChangePassword;
        }

        @JsonProperty("require_change_password")
        public void setRequireChangePassw(boolean requireChangePassword) {
            mRequireChangePassword = requireChangePassword;
        }

        @JsonProperty("message")
        public String getMessage() {
            return mMessage;
        }

        @JsonProperty("message")
        public void setMessage(String message) {
            mMessage = message;
        }

        @JsonProperty("user")
        public UserResponse getUser() {
            return mUser;
        }

        @JsonProperty("user")
        public void setUser(UserResponse user) {
            mUser = user;
        }

        /**
         * executeLogin treats a null auth_token as wrong credentials even when success is true.
         */
        @JsonProperty("auth_token")
        public DrivinToken getAuthToken() {
            return mToken;
        }

        @JsonProperty("auth_token")
        public void setAuthToken(DrivinToken token) {
            mToken = token;
        }

        @JsonProperty("datetime")
        public String getDateTime() {
            return mDateTime;
        }

        /**
         * Returns the server time in epoch milliseconds, or -1 when the datetime is missing or
         * parsing throws a ParseException.
         */
        public long getParsedDateTime() {
            if (mDateTime == null) {
                return -1;
            }
            try {
                // A datetime in any other shape throws ParseException, and the resulting -1 makes
                // executeLogin return UNEXPECTED_SERVER_RESPONSE.
                return mSimpleDateFormat.parse(mDateTime).getTime();
            }
            catch (ParseException e) {
                e.printStackTrace();
                return -1;
            }
        }

        @JsonProperty("datetime")
        public void setDateTime(String serverTime) {
            mDateTime = serverTime;
        }
        @JsonProperty("keep_log")
        public int getKeep_log() {
            return keep_log;
        }

        @JsonProperty("keep_log")
        public void setKeep_log(int keep_log) {
            this.keep_log = keep_log;
        }

        @JsonProperty("roles")
        public ArrayList<Roles> getRoles() {
            return roles;
        }

        @JsonProperty("roles")
        public void setRoles(ArrayList<Roles> roles) {
            this.roles = roles;
        }
    }
}
