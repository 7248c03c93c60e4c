// Stand-in for the AWS SDK's configuration: the JSON of res/raw/awsconfiguration.json.
package com.amazonaws.mobile.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AWSConfiguration {

    private final JSONObject mConfig;

    public AWSConfiguration(Context context) {
        int id = context.getResources().getIdentifier("awsconfiguration", "raw", context.getPackageName());
        try (InputStream in = context.getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            mConfig = new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            throw new RuntimeException("Failed to read awsconfiguration.json", e);
        }
    }

    /**
     * Gives the key's entry as is; the SDK returns its Default section when one is present.
     */
    public JSONObject optJsonObject(String key) {
        return mConfig.optJSONObject(key);
    }
}
