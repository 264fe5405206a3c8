/*
 * Declares the string name of the app-specific permission for cloud-to-device messages.
 */
package com.solsadex.medieval.castle;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solsadex.medieval.castle.permission.C2D_MESSAGE";
    }
}
