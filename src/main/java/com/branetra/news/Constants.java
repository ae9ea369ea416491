package com.branetra.news;

/**
 * App-wide constants.
 */
public class Constants {

    /**
     * Secret the app-cookie JWT is signed with (EvolverHelper.signUrlForLogin). This is a stand-in
     * value, not a real secret; a build for a real service sets its own.
     */
    public static final String jwtSecret = "standin-jwt-secret";
}
