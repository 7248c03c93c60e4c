/*
 * Calls JacksonRequest's parsing directly on hand-built NetworkResponse objects:
 * parseNetworkResponse gives an ApiResponse holding the status code and a body of the target
 * class, and parseNetworkError, opened through the Probe subclass, decides what a failed request
 * reports.
 */
package com.evnetra.drivin.app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.android.volley.ClientError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evnetra.drivin.app.network.apis.ApiResponse;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JacksonRequestTest {

    /**
     * Target class with one field; the extra "unknown" key in the first body shows that unmapped
     * properties don't fail parsing.
     */
    public static class Reply {
        public boolean success;
    }

    /** Opens Volley's protected parseNetworkError to the test. */
    private static class Probe extends JacksonRequest<Reply> {
        Probe(Context context) {
            // The URL is never contacted; only the parse methods are called.
            super(context, Request.Method.POST, "http://127.0.0.1:8089/x", Reply.class, "{}", null, null);
        }

        VolleyError parseError(VolleyError error) {
            return parseNetworkError(error);
        }
    }

    /**
     * Builds a response with the given status and UTF-8 body, not-modified false, network time 0
     * and no headers.
     */
    private static NetworkResponse reply(int status, String body) {
        return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), false, 0,
                Collections.<Header>emptyList());
    }

    @Test
    public void bodyIsParsedAndEmptyOrVoidBodyGivesNull() {
        Context context = RuntimeEnvironment.getApplication();
        JacksonRequest<Reply> request = new JacksonRequest<>(context, Request.Method.GET,
                "http://127.0.0.1:8089/x", Reply.class, null, null, null);

        Response<ApiResponse<Reply>> parsed = request.parseNetworkResponse(reply(200, "{\"success\":true,\"unknown\":1}"));
        assertEquals(200, parsed.result.getStatusCode());
        assertTrue(parsed.result.getBody().success);

        // An empty body keeps status 201 and yields a null body.
        Response<ApiResponse<Reply>> empty = request.parseNetworkResponse(reply(201, ""));
        assertEquals(201, empty.result.getStatusCode());
        assertNull(empty.result.getBody());

        JacksonRequest<Void> voidRequest = new JacksonRequest<>(context, Request.Method.POST,
                "http://127.0.0.1:8089/x", Void.class, "{}", null, null);
        // With Void as the target the body is null even though JSON was sent.
        assertNull(voidRequest.parseNetworkResponse(reply(200, "{\"success\":true}")).result.getBody());
    }

    @Test
    public void httpErrorKeepsTheServerMessage() {
        VolleyError error = new Probe(RuntimeEnvironment.getApplication())
                .parseError(new ClientError(reply(422, "{\"message\":\"Wrong Username or Password\"}")));

        // NetworkManager reads the body only when the error carries no message of its own.
        assertNull(error.getMessage());
        // Status 422 and the raw bytes survive, so the server's JSON message can still be read
        // from the body.
        assertEquals(422, error.networkResponse.statusCode);
        HashMap<?, ?> body = new Gson().fromJson(new String(error.networkResponse.data, StandardCharsets.UTF_8), HashMap.class);
        assertEquals("Wrong Username or Password", body.get("message"));
    }
}
