/*
 * Holds one permission name string constant under a nested permission class.
 */
package com.peltania.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.gcm.permission.C2D_MESSAGE";
    }
}
