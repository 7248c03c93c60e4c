// Stand-in for Fabric's kit loader (crash reporting and analytics, not reachable here): calls do nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static class Kit {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
