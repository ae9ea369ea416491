package com.branetra.news;

import android.app.Application;

import com.branetra.news.model.Ressort;
import com.branetra.news.modules.ressort.RessortState;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.ivw.IVWManager;
import com.branetra.news.utils.log.CustomJobLogger;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;

import org.joda.time.DateTime;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The application object (the manifest's android:name). It owns the job queue and the small bits
 * of state that screens hand to each other: loading flags, the start page timestamp, the loaded
 * ressort paths of the ressort and article screens, and the node ids of the info articles.
 */
public class CustomApplication extends Application {

    private static final String TAG = "CustomApplication";

    /**
     * Set in onCreate. getInstance() returns null before the application object is created.
     */
    private static CustomApplication sInstance;

    /**
     * Node ids of the info articles (about, help, data privacy, terms, imprint), taken from the
     * article file names in the info* string resources in onCreate. Empty until then, so no
     * article counts as an info article before the application has started.
     */
    public static String NODE_ID_INFO_ABOUT = "";
    public static String NODE_ID_INFO_HELP = "";
    public static String NODE_ID_INFO_DATA_PRIVACY = "";
    public static String NODE_ID_INFO_AGB = "";
    public static String NODE_ID_INFO_IMPRESS = "";

    /**
     * Position of the top teaser article to open next.
     */
    public static AtomicInteger loadArticleWithPosition = new AtomicInteger(0);

    /**
     * Set when the start page has to be rebuilt (ressort configuration changed, or offline).
     */
    public AtomicBoolean mConfigurationChanged = new AtomicBoolean(false);

    /**
     * Time of the last start page load in epoch milliseconds; 0 means never.
     */
    public long mStartPageLastUpdated = 0;

    /**
     * Time the offline dialog was last confirmed. It starts in the past, so the first offline
     * dialog is shown.
     */
    public DateTime mLastOfflineDialogShown = new DateTime(0);

    public AtomicBoolean fetchingInProgress = new AtomicBoolean(false);
    public AtomicBoolean currentlyLoading = new AtomicBoolean(false);
    public AtomicBoolean deletionInProgress = new AtomicBoolean(false);
    public AtomicBoolean isVideoViewOpenNow = new AtomicBoolean(false);
    public AtomicBoolean startTemplateLoadingComplete = new AtomicBoolean(false);

    public String mTmpReadArticleNodeId;

    // tracking counters and values
    public long appStarts = 0;
    public AtomicInteger waitingTrackings = new AtomicInteger(0);
    public long currentIndex = 0;
    public String screenMetrics;
    public long timestampFirstVisitEver = 0;

    private JobManager mJobManager;

    private RessortState mStateInRessortFlipFragment;
    private RessortState mStateInArticlePagerFragment;

    /**
     * A ressort handed from one screen to the next; the receiver clears it after use.
     */
    private Ressort mRessort;

    public static CustomApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so anything called from the rest of onCreate can already use getInstance().
        sInstance = this;

        // Filled here rather than at class load, because getString needs a created Context.
        NODE_ID_INFO_ABOUT = MiscUtils.nodeIdFromUrlString(getString(R.string.infoAbout));
        NODE_ID_INFO_HELP = MiscUtils.nodeIdFromUrlString(getString(R.string.infoHelp));
        NODE_ID_INFO_DATA_PRIVACY = MiscUtils.nodeIdFromUrlString(getString(R.string.infoDataPrivacy));
        NODE_ID_INFO_AGB = MiscUtils.nodeIdFromUrlString(getString(R.string.infoAGB));
        NODE_ID_INFO_IMPRESS = MiscUtils.nodeIdFromUrlString(getString(R.string.infoImpressum));

        Configuration configuration = new Configuration.Builder(this)
                .customLogger(CustomJobLogger.getInstance(this))
                .build();
        // getJobManager() returns null until this line has run.
        mJobManager = new JobManager(this, configuration);

        // The IVW session logs view events only once started (the opt-out stops and restarts it).
        IVWManager.getInstance(this).startIVWSession();
    }

    public JobManager getJobManager() {
        return mJobManager;
    }

    /**
     * Starts a new record of the ressort paths loaded for the ressort screen being opened.
     */
    public void initStateInRessortFlipFragment() {
        mStateInRessortFlipFragment = new RessortState();
    }

    /**
     * Created lazily, so callers never get null. initStateInRessortFlipFragment() discards the
     * record and starts a new one.
     */
    public RessortState getStateInRessortFlipFragment() {
        if (mStateInRessortFlipFragment == null) {
            initStateInRessortFlipFragment();
        }
        return mStateInRessortFlipFragment;
    }

    /**
     * Starts a new record for the article pager being opened.
     */
    public void initStateInArticlePagerFragment() {
        mStateInArticlePagerFragment = new RessortState();
    }

    /**
     * Lazy like the ressort state: a pager that reads it before any init gets a fresh, empty
     * record.
     */
    public RessortState getStateInArticlePagerFragment() {
        if (mStateInArticlePagerFragment == null) {
            initStateInArticlePagerFragment();
        }
        return mStateInArticlePagerFragment;
    }

    /**
     * Takes over into the ressort screen's state the ressort paths the article pager loaded
     * (further pages fetched while paging through the articles).
     */
    public void syncWithArticleState() {
        // With no article pager opened since start there are no paths to take over.
        if (mStateInArticlePagerFragment == null) {
            return;
        }
        // getStateInRessortFlipFragment() creates the ressort state if needed, so the paths are
        // kept even when no ressort screen has been opened yet.
        getStateInRessortFlipFragment().addAllPathsOfLoadedRessort(
                mStateInArticlePagerFragment.getPathsOfLoadedRessorts());
    }

    public Ressort getRessort() {
        return mRessort;
    }

    /**
     * The application holds this ressort until the receiver passes null, so it outlives the
     * screens that set it.
     */
    public void setRessort(Ressort ressort) {
        mRessort = ressort;
    }
}
