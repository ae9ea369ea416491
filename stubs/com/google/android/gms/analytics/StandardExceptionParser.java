/*
 * Stand-in for the unserved Google Analytics StandardExceptionParser, written from its caller
 * (GATracker): turns a thrown exception into a short description for an exception hit, naming
 * the root cause, where it was thrown and the thread.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace != null && trace.length > 0) {
            // Always the top frame, where the real parser prefers the given packages.
            StackTraceElement where = trace[0];
            description.append(" (@").append(where.getClassName()).append(':')
                    .append(where.getMethodName()).append(':').append(where.getLineNumber()).append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }
}
