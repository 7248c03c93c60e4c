// Stand-in for Chatkit's token provider (the chat service is gone): POSTs to the app's chat token endpoint.
package com.pusher.chatkit;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ChatkitTokenProvider {

    private final String mEndpoint;
    private final String mUserId;

    public ChatkitTokenProvider(String endpoint, String userId) {
        mEndpoint = endpoint;
        mUserId = userId;
    }

    // POST <endpoint>&user_id=<userId> with the form body grant_type=client_credentials. A 2xx
    // reply is JSON with a non-empty access_token and, optionally, the user's display name.
    JSONObject fetchToken() throws IOException {
        // Blocks the calling thread and returns the whole parsed reply, whereas Chatkit's provider
        // returns a future of the token string.
        URL url = new URL(mEndpoint + (mEndpoint.contains("?") ? "&" : "?") + "user_id=" + URLEncoder.encode(mUserId, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(15 * 1000);
            connection.setReadTimeout(15 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write("grant_type=client_credentials".getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("Chat token request failed with HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONObject reply = new JSONObject(body.toString("UTF-8"));
            if (reply.optString("access_token").isEmpty()) {
                throw new IOException("Chat token reply has no access_token");
            }
            return reply;
        } catch (JSONException e) {
            throw new IOException("Chat token reply is not JSON", e);
        } finally {
            connection.disconnect();
        }
    }
}
