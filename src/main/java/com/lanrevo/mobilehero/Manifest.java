/*
 * Holds the app's cloud-to-device message permission name as a string constant.
 */
package com.lanrevo.mobilehero;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.lanrevo.mobilehero.permission.C2D_MESSAGE";
    }
}
