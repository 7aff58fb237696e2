/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package com.fennotix.messenger;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.fennotix.messenger.permission.C2D_MESSAGE";
    }
}
