/*
 * Exposes the name of the JPush message permission as a string constant inside a nested permission
 * class.
 */
package com.jalnorio.jpushdemo;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.jalnorio.jpushdemo.permission.JPUSH_MESSAGE";

        public permission() {
        }
    }
}
