// Stand-in for Crashlytics crash reporting (not reachable here): a kit that does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;

public class Crashlytics extends Fabric.Kit {
}
