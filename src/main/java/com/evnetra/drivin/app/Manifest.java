/*
 * Permission name constants: a C2D_MESSAGE permission scoped to the application id, and the
 * platform's external storage write permission.
 */
package com.evnetra.drivin.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.drivin.mobile.app.cxpproduction.permission.C2D_MESSAGE";
        public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
