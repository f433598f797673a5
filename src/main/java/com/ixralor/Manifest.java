package com.ixralor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Holds the package-specific C2D_MESSAGE permission name.
     */
    public static final class permission {
        // Used for permission when C2D Messaging for Push Notifications is turned on
        public static final String C2D_MESSAGE="com.ixralor.permission.C2D_MESSAGE";
    }
}
