/*
 * Integer codes for authentication modes; Authenticator picks one through its AUTH_MODE constant.
 */
package com.branetra.auth;

public class AuthConstants {
    public static final int AUTH_MODE_DISABLED = 0;
    public static final int AUTH_MODE_NEWSCOPE = 2;
    public static final int AUTH_MODE_C1_EVOLVER = 4;
    public static final int AUTH_MODE_EVOLVER_ONLY = 5;
}
