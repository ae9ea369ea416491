/*
 * Wraps one Throwable, set at construction and returned unchanged by its getter.
 */
package com.branetra.news.utils.exception;

public class OnExceptionEvent {
    Throwable throwable;

    public OnExceptionEvent(Throwable t) {
        this.throwable = t;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
