/*
 * High-priority job that reloads one search item by name through NewsNC2RESTClient, marks the
 * result as a topic and posts it on the default EventBus as an OnRessortFetchedEvent with position
 * 0. The posted ressort is null when the request fails.
 */
package com.branetra.news.utils.cache;

import com.branetra.news.model.Ressort;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsNC2RESTClient;
import com.path.android.jobqueue.Params;

import de.greenrobot.event.EventBus;

public class SearchItemRefreshJob extends BaseJob {

    private final static String TAG = "SearchItemRefreshJob";
    private final String mName;

    public SearchItemRefreshJob(String name) {
        super(new Params(Priority.HIGH));
        mName = name;
    }

    @Override
    public void onRun() throws Throwable {
        Ressort ressort = getRessort();
        EventBus.getDefault().post(new RessortFetcherJob.OnRessortFetchedEvent(ressort, 0));
    }

    private Ressort getRessort() {
        Ressort ressort = null;
        try {
            ressort = NewsNC2RESTClient.getInstance(null).reloadSearchItem(mName).execute().body();
        } catch (Exception e) {
            Log.w(TAG, "Error while reloading search item " + mName);
        }
        // Only a non-null reply is flagged as a topic.
        if (ressort != null)
            ressort.setTopic(true);

        return ressort;
    }
}
