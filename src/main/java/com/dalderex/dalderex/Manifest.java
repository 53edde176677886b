package com.dalderex.dalderex;

/**
 * Permission name constants; C2D_MESSAGE is prefixed with this app's package name.
 */
public final class Manifest {
    public static final class permission {
        /**
        * Do not modify following line. This permission allows to automatically register
        * your application to receive messages.
        * @exclude
        */
        public static final String C2D_MESSAGE = "com.dalderex.dalderex.permission.C2D_MESSAGE";
    }
}
