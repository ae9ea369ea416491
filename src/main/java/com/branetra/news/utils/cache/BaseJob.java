package com.branetra.news.utils.cache;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;

/**
 * Base of the app's jobs. A job reports its result (or its failure) itself through the EventBus,
 * so a job that throws is not run again.
 */
public abstract class BaseJob extends Job {

    protected BaseJob(Params params) {
        super(params);
    }

    @Override
    public void onAdded() {
        // nothing to do when queued
    }

    @Override
    protected void onCancel() {
        // nothing to clean up by default
    }

    @Override
    protected boolean shouldReRunOnThrowable(Throwable throwable) {
        // false makes the job queue drop a failed job instead of running it again.
        return false;
    }
}
