/*
 * Holds the app's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.evnoto.paykwik;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.evnoto.paykwik.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
