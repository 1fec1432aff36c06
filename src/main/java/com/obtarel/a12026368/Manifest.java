/*
 * Holds the C2D_MESSAGE permission name as a compile-time string constant, nested under
 * permission.
 */
package com.obtarel.a12026368;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obtarel.a12026368.permission.C2D_MESSAGE";
    }
}
