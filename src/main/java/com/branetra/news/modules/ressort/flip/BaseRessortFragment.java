/*
 * Shows one ressort. It takes that ressort from the activity intent or the saved state, either as
 * a whole Ressort or as a path to fetch. Fetches run as RessortFetcherJob jobs on the
 * application's JobManager, and their results come back as OnRessortFetchedEvent on the main
 * thread through EventBus. Every loaded path is recorded in the application's shared RessortState.
 * refresh re-fetches all recorded paths at once, files each result under its request index and
 * merges them in order when the last one arrives. Subclasses render in onRessortUpdated, and views
 * are tracked at most once between resumes.
 */
package com.branetra.news.modules.ressort.flip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.web.TypeCollector;
import com.branetra.auth.c1.C1Helper;
import com.branetra.auth.c1.C1Master;
import com.branetra.auth.c1.TrackRequest;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.CommonUriUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseRessortFragment extends Fragment {

    public static final int REQUEST_CODE = 1000;

    private static final String TAG = "BaseRessortFragment";

    /**
     * Set true by refresh; this class clears it only when the first fetch by path fails.
     */
    protected AtomicBoolean mIsRefreshing;

    private JobManager mJobManager;

    /**
     * One slot per requested position, filled by onEventMainThread from the event's position and
     * merged into mRessort once every expected result has arrived.
     */
    private Ressort[] mReceivedRessorts;

    private Ressort mRessort;

    private String mRessortPath;

    private String mTitle;

    private AtomicBoolean mTracked = new AtomicBoolean(false);

    /**
     * While a refresh runs, holds the number of outstanding results minus one; the event that
     * brings it to -1 is the last one.
     */
    private AtomicInteger mMaxIndexOfRessortsToBeDownloaded = new AtomicInteger(0);

    private boolean mC1Tracked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mJobManager = CustomApplication.getInstance().getJobManager();
        mIsRefreshing = new AtomicBoolean(false);

        if (savedInstanceState == null) {
            Intent intent = getActivity().getIntent();
            if (intent.hasExtra("ARG_ACTIONBAR_TITLE")) {
                mTitle = intent.getStringExtra("ARG_ACTIONBAR_TITLE");
            }
            // A full ressort extra takes precedence; the path extra is read only when it is
            // absent.
            if (intent.hasExtra("ARG_RESSORT")) {
                mRessort = intent.getParcelableExtra("ARG_RESSORT");
            } else if (intent.hasExtra("ARG_RESSORT_PATH")) {
                mRessortPath = intent.getStringExtra("ARG_RESSORT_PATH");
            }
        } else {
            mTitle = savedInstanceState.getString("ARG_ACTIONBAR_TITLE");
            mRessort = savedInstanceState.getParcelable("ARG_RESSORT");
            mRessortPath = savedInstanceState.getString("ARG_RESSORT_PATH");
        }

        if (mRessort != null) {
            // The path is recorded (the fetchers take paths, not URLs); the URL only stands in
            // for a missing path.
            String path = TextUtils.isEmpty(mRessort.getRessortPath()) ? mRessort
                    .getRessortURL() : mRessort.getRessortPath();
            CustomApplication.getInstance().getStateInRessortFlipFragment()
                    .addPathOfLoadedRessort(path);
            // Skips registering with EventBus here; onResume registers instead.
            return;
        }
        if (!TextUtils.isEmpty(mRessortPath)) {
            // Registered before the fetch is queued, so an answer that comes before onResume is
            // not lost.
            EventBus.getDefault().register(this);
            fetchRessort();
        } else {
            ((DialogActionBarActivity) getActivity()).openAlertDialog(
                    R.string.title_info, R.string.downloadFailed,
                    R.string.message_ressort, R.string.empty);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While the ressort is still being fetched by path nothing is tracked here; trackRessort
        // is protected, so a subclass can call it later.
        if (getRessort() != null) {
            trackRessort();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered while resumed (and from the first fetch in onCreate), so events posted while
        // paused are not delivered to this fragment.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Clears the guard so the next trackRessort call tracks the view again.
        mTracked.set(false);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("ARG_RESSORT", mRessort);
        outState.putString("ARG_RESSORT_PATH", mRessortPath);
        outState.putString("ARG_ACTIONBAR_TITLE", mTitle);
        outState.putString("ARG_ACTIONBAR_TITLE", mTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // mJobManager is the application's shared instance, not one created for this fragment.
        mJobManager.clear();
        super.onDestroy();
    }

    private void fetchRessort() {
        // The first result is taken whole in onEventMainThread, without the counter.
        mMaxIndexOfRessortsToBeDownloaded.incrementAndGet();

        // Used only if mRessort is already set when the result arrives.
        mReceivedRessorts = new Ressort[1];

        mJobManager.addJobInBackground(new RessortFetcherJob(mRessortPath,
                Priority.MID, getActivity()));
    }

    /**
     * Fetches one further path with index 0 and a counter of 0. When mRessort is set, the result
     * fills slot 0 and takes the counter from 0 to -1, so the merge runs at once. That merge
     * appends the result's articles to the current ones and adopts its next-result URL.
     */
    protected void fetchRessort(String ressortPath) {
        mMaxIndexOfRessortsToBeDownloaded = new AtomicInteger(0);

        mReceivedRessorts = new Ressort[1];

        mJobManager.addJobInBackground(new RessortFetcherJob(ressortPath,
                Priority.MID, mMaxIndexOfRessortsToBeDownloaded.get(), getActivity()));
    }

    /**
     * Needs mRessort to be set, because the loop below starts by emptying its articles. A manual
     * refresh queues its jobs at HIGH priority instead of MID.
     */
    protected final void refresh(boolean manually) {
        mMaxIndexOfRessortsToBeDownloaded = new AtomicInteger(0);

        List<String> ressortPaths = CustomApplication.getInstance()
                .getStateInRessortFlipFragment().getPathsOfLoadedRessorts();
        mRessort.setArticles(new ArrayList<>());
        mIsRefreshing.set(true);
        mReceivedRessorts = new Ressort[ressortPaths.size()];

        int index;
        for (String ressortPath : ressortPaths) {
            index = mMaxIndexOfRessortsToBeDownloaded.getAndIncrement();
            mJobManager.addJobInBackground(new RessortFetcherJob(ressortPath,
                    manually ? Priority.HIGH : Priority.MID, index,
                    getActivity()));
        }
        // For 3 paths the loop leaves the counter at 3 and this makes it 2; the three events then
        // take it to 1, 0 and -1, and only the last triggers the merge.
        mMaxIndexOfRessortsToBeDownloaded.decrementAndGet();
    }

    /**
     * Handles the result in one of two modes. With no ressort yet, the first result is adopted
     * whole, or a failure dialog is shown whose message depends on whether the device is online.
     * With a ressort present, the result is filed by position for the merge below.
     */
    public void onEventMainThread(RessortFetcherJob.OnRessortFetchedEvent event) {
        Ressort ressort = event.getRessort();
        if (mRessort == null) {
            if (ressort == null) {
                if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(
                            R.string.info, R.string.downloadFailed,
                            R.string.message_ressort, R.string.empty);
                } else {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(
                            R.string.info, R.string.downloadFailed,
                            R.string.message_ressort,
                            R.string.device_is_offline);
                }
                mIsRefreshing.set(false);
                return;
            }
            mRessort = ressort;
            // The first result of a fetch by path is shown as it is; the merge below is for
            // refreshes and further pages.
            CustomApplication.getInstance().getStateInRessortFlipFragment()
                    .addPathOfLoadedRessort(ressort.getRessortPath());
            onRessortUpdated();
            return;
        } else {
            if (ressort != null) {
                // The position is the index given to the job, so results land in request order
                // whatever order they arrive in.
                mReceivedRessorts[event.getPosition()] = ressort;
                CustomApplication.getInstance()
                        .getStateInRessortFlipFragment()
                        .addPathOfLoadedRessort(ressort.getRessortPath());
            } else {
                // The dialog appears only when no articles are shown. A failed result still counts
                // toward the counter below, but its slot stays null.
                if (mRessort.getArticles().isEmpty()) {
                    if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                        ((DialogActionBarActivity) getActivity())
                                .openAlertDialog(R.string.info,
                                        R.string.downloadFailed,
                                        R.string.message_ressort, R.string.empty);
                    } else {
                        ((DialogActionBarActivity) getActivity())
                                .openAlertDialog(R.string.info,
                                        R.string.downloadFailed,
                                        R.string.message_ressort,
                                        R.string.device_is_offline);
                    }
                }
            }
        }
        // The merge loop adds slot by slot in order and returns at the first null slot without
        // calling onRessortUpdated.
        if (mMaxIndexOfRessortsToBeDownloaded.decrementAndGet() + 1 == 0) {

            for (Ressort r : mReceivedRessorts) {
                if (r == null)
                    return;
                mRessort.addArticles(r.getArticles());
            }
            // The next-page URL comes from the last position, so paging continues after the last
            // path.
            mRessort.setNextResultURL(mReceivedRessorts[mReceivedRessorts.length - 1].getNextResultURL());
            mReceivedRessorts = null;
            onRessortUpdated();
        }
    }

    /**
     * The gastro path gets its own view name; every other ressort is tracked under the URL built
     * by getTrackingUrl.
     */
    protected void trackRessort() {
        if (!mTracked.get() && mRessort != null) {

            if (TextUtils.equals(mRessort.getRessortPath(), getString(R.string.gastroJSONFile))) {
                TrackingUtils.getTracker(getActivity()).trackView(R.string.gastroHints);
            } else {
                TrackingUtils.getTracker(getActivity()).trackView(
                        R.string.tracking_view_ressort, getTrackingUrl());
            }

            // mC1Tracked is never reset, so the C1 call happens once per fragment instance, while
            // the view tracking repeats after each resume.
            if (!mC1Tracked && getResources().getBoolean(R.bool.c1_enabled)) {
                C1Master c1Master = C1Master.getInstance(getActivity());
                final String docType = getString(R.string.c1_doc_type_ressort);
                c1Master.track(TrackRequest.builder()
                        .channel(docType).contentId(mRessort.getRessortPath()).docType(docType).entitlement("free").build(),
                        new C1Helper.TrackingCallback() {
                            @Override
                            public void callback(TypeCollector<TrackEntity> trackEntityTypeCollector) {
                                Log.e(TAG, "c1.track(" + docType + "): " + trackEntityTypeCollector);
                            }
                        });
                mC1Tracked = true;
            }

            mTracked.set(true);
        }
    }

    /**
     * A topic is tracked as "Themen/" plus its search item. Otherwise the path, or the URL when
     * the path is empty, is reduced: "|||" and "%7C%7C%7C" become "/", and the suffixes "_1" to
     * "_5", the "ressort_" prefixes and ".json" are removed. For example,
     * "ressort_sport|||fussball_1.json" becomes "sport/fussball", and an empty value becomes "/".
     */
    private String getTrackingUrl() {
        if (mRessort.isTopic()) {
            return "Themen/" + mRessort.getSearchItem();
        }
        String path = TextUtils.isEmpty(mRessort.getRessortPath()) ? mRessort.getRessortURL() : mRessort.getRessortPath();
        return TextUtils.isEmpty(path) ? "/" : path.replaceAll("%7C%7C%7C", "/")
                .replaceAll("\\|\\|\\|", "/").replaceAll(CommonUriUtils.getS3ServerURI(), "")
                .replaceAll("_1", "").replaceAll("_2", "").replaceAll("_3", "")
                .replaceAll("_4", "").replaceAll("_5", "")
                .replaceAll("\\/ressort\\_", "").replaceAll("ressort\\_", "")
                .replaceAll("\\.json", "");
    }

    /**
     * Returns the ressort
     *
     * @return the ressort
     */
    protected final Ressort getRessort() {
        return mRessort;
    }

    /**
     * Returns the title passed in the ARG_ACTIONBAR_TITLE extra
     *
     * @return title
     */
    protected String getTitle() {
        return mTitle;
    }

    /**
     * A null result is ignored and the first result is adopted whole. Later results replace the
     * articles with a copy of the received list and take its next-result URL, keeping the other
     * fields of the current ressort.
     */
    protected void updateRessort(Ressort receivedRessort) {
        if (receivedRessort == null) {
            return;
        }
        if (mRessort == null) {
            mRessort = receivedRessort;
        } else {
            mRessort.setArticles(new ArrayList<>(receivedRessort.getArticles()));
            mRessort.setNextResultURL(receivedRessort.getNextResultURL());
        }
    }

    /**
     * Called on the main thread after a first fetch result is adopted or after a merge completes.
     */
    protected abstract void onRessortUpdated();
}
