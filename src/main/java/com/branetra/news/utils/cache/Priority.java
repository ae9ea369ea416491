package com.branetra.news.utils.cache;

/**
 * Priorities for job queue.
 */
public class Priority {

    /**
     * Default priority.
     */
    public static int LOW = 0;

    /**
     * Middle priority.
     */
    public static int MID = LOW + 500;

    /**
     * Very high priority.
     */
    public static int HIGH = LOW + 1000;
}
