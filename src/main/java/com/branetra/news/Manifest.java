/*
 * Holds the push messaging permission name as a compile-time string constant.
 */
package com.branetra.news;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.branetra.news.wb.push.permission.C2D_MESSAGE";
    }
}
