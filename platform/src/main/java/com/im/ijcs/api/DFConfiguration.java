package com.im.ijcs.api;

/** Settings of the running program, from system properties. */
public final class DFConfiguration {

    /** "true" when the program runs as the back end of the web client. */
    private static final String CONNECT_BACKEND_MODE = "com.im.ijcs.connectBackendMode";

    private DFConfiguration() {
    }

    public static boolean isConnectBackendMode() {
        // True only when the property equals "true", ignoring case; it is read again on every
        // call.
        return Boolean.getBoolean(CONNECT_BACKEND_MODE);
    }
}
