/*
 * Exposes the full name of a custom C2D_MESSAGE permission as a compile-time string constant.
 */
package com.sydetia.piano;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.sydetia.piano.permission.C2D_MESSAGE";
    }
}
