package com.branetra.news.modules.start.flip;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.DragContainer;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartData;
import com.branetra.news.model.StartPage;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.start.event.OnChangeToListEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.utils.DisplayUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.StartDataFetcherJob;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

import se.emilsjolander.flipview.FlipView;
import se.emilsjolander.flipview.OverFlipMode;

/**
 * Shows the start data as flippable pages of tiles and reloads them through a background job.
 */
public class StartFlipFragment extends WebFragment implements FlipView.OnFlipListener, FlipView.OnOverFlipListener {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = "StartFlipFragment";

    // states
    private static final String STATE_FRAGMENT = "STATE_FRAGMENT";
    private static final String STATE_JSON = "STATE_JSON";
    private static final String STATE_CONFIG = "STATE_CONFIG";

    /// data and config
    Fragment.SavedState mState;
    private String mStartJson;
    private StartData mStartData;
    private ArrayList<StartPage> mStartPages;
    private ArrayList<Ressort> mConfiguration;
    private List<String> mUsedArticleTitles = new ArrayList<>();


    private LoadingBroadcastReceiver mNetworkBroadcastReceiver;


    /// views and adapters
    private FlipView mFlipView;
    private StartFlipAdapter mPagesAdapter;

    private DragContainer dragContainer;

    private int mCurrentPage = 0;
    private AtomicBoolean mIsRefreshing = new AtomicBoolean(false);



    private JobManager mJobManager;


    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static StartFlipFragment newInstance(int sectionNumber) {
        StartFlipFragment fragment = new StartFlipFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public StartFlipFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Switch to list view if the user has it set in his config
        if(GlobalSettings.getInstance(getActivity()).isStartListEnabled()){
            EventBus.getDefault().post(new OnChangeToListEvent());
        }

        ((MainActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // retain the fragment instance
        setRetainInstance(true);

        // Restoring the saved JSON avoids a new download, but mStartData stays null, so the
        // network receiver may still fetch again.
        mJobManager = CustomApplication.getInstance().getJobManager();
        if (savedInstanceState != null) {
            mStartJson = savedInstanceState.getString(STATE_JSON);
            mConfiguration = savedInstanceState.getParcelableArrayList(STATE_CONFIG);
            splitToPages(mStartJson);
        }
        // A first start loads in onResume, once onStart has registered for the result: fetched
        // here, an answer from the cache came before the registration and was lost.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_flip, container, false);

        initFlipView(view);

        dragContainer = (DragContainer) view;
        dragContainer.setDropMissListener(new DragContainer.DropMissListener() {
            @Override
            public void onDropMiss(View trash) {
                if (mPagesAdapter != null && mPagesAdapter.dropMissListener != null){
                    mPagesAdapter.dropMissListener.onDropMiss(trash);
                }
            }
        });
        dragContainer.setDragOverEdgeListener(new DragContainer.DragOverEdgeListener() {
            @Override
            public boolean onDragOverEdge(View source, int edge) {
                // Swallows edge drags until onFlippedToPage clears the lock, so a held drag flips
                // only one page.
                if (lockDragFlip) {
                    return true;
                }

                // the top edge flips to the previous page, the bottom edge to the next one
                if (edge == DragContainer.DragOverEdgeListener.EDGE_TOP) {
                    // At the first or last page the edge is still consumed, even though no flip
                    // happens.
                    if (mCurrentPage > 0) {
                        lockDragFlip = true;
                        mFlipView.smoothFlipTo(mCurrentPage - 1);
                    }

                    return true;
                } else if (edge == DragContainer.DragOverEdgeListener.EDGE_BOTTOM) {
                    if (mCurrentPage < mFlipView.getPageCount() - 1) {
                        lockDragFlip = true;
                        mFlipView.smoothFlipTo(mCurrentPage + 1);
                    }

                    return true;
                }

                return false;
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupPagesAdapter();

    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
        getActivity().registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        CustomApplication app = (CustomApplication) getActivity().getApplication();
        // Clears a refresh flag that may be left over from a job that never reported back while
        // the fragment was paused.
        mIsRefreshing.set(false);

        // refresh data if there are no pages yet, the config changed or more than 15 minutes have
        // passed since the last update
        if (mStartPages == null || app.mConfigurationChanged.get()
                || new DateTime(app.mStartPageLastUpdated).plusMinutes(15).isBeforeNow())
        {
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
            // fetchPages returns early while a fetch is running, and then the overlay shown above
            // is hidden only when that fetch ends.
            fetchPages(((CustomApplication) getActivity().getApplication()).mConfigurationChanged.get());
        }

        TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_startFlip);
    }

    private void initFlipView(View view) {
        mFlipView = (FlipView) view.findViewById(R.id.flip_view);
        mFlipView.setOnFlipListener(this);
        mFlipView.peakNext(false);
        mFlipView.setOverFlipMode(OverFlipMode.GLOW);
        mFlipView.setOnOverFlipListener(this);
        mFlipView.setEmptyView(view.findViewById(R.id.progressIndicator));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((DialogActionBarActivity) getActivity()).getSupportActionBar()
                .setBackgroundDrawable(getResources().getDrawable(R.drawable.cab_background_top_newscope));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.start_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_item_refresh) {
            // switch to list if enabled in GlobalSettings
            if(GlobalSettings.getInstance(getActivity()).isStartListEnabled()){
                // request a garbage collection before switching
                System.gc();
                EventBus.getDefault().post(new OnChangeToListEvent());

            } // if we are not currently in the process of refreshing, load from the API
            else if (!mIsRefreshing.get()) {

                // open offline dialog and don't download startpage
                if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openOfflineDialog(R.string.device_is_offline_complete, true);
                    // Returns before fetchPages, so no loading overlay is shown while offline.
                    return super.onOptionsItemSelected(item);
                }

                // otherwise, start loading

                ((DialogActionBarActivity) getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
                fetchPages(true);
            }

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFlippedToPage(FlipView view, int position, long id) {
        mCurrentPage = position;

        // The 500 ms delay keeps the drag lock on a little past the flip, so a drag still over the
        // edge cannot chain into the next page.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                lockDragFlip = false;
            }
        }, 500);
    }

    @Override
    public void onOverFlip(FlipView view, OverFlipMode mode, boolean overFlippingPrevious, float overFlipDistance, float flipDistancePerPage) {
    }

    @Override
    public void onPause() {
        // Save the fragment instance state, without the one saved at the last pause
        mState = null;
        mState = getFragmentManager().saveFragmentInstanceState(this);

    	// Pairs with the register call in onResume; each resume makes a new receiver.
    	getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        mNetworkBroadcastReceiver = null;

        // Leaving the screen ends any tile edit mode that is still open.
        exitEditMode();

        super.onPause();
    }

    public boolean exitEditMode() {
        return mPagesAdapter != null && mPagesAdapter.exitEditMode();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_JSON, mStartJson);
        outState.putParcelable(STATE_FRAGMENT, mState);
        outState.putParcelableArrayList(STATE_CONFIG, mConfiguration);

        super.onSaveInstanceState(outState);
    }

    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {
        @Override
        protected boolean condition() {
            // Reloads on connectivity only if there is no usable data or the configuration is out
            // of date, and only when no fetch is running.
            return (mStartData == null || mStartData.getRessorts().isEmpty() || ((CustomApplication) getActivity().getApplication()).mConfigurationChanged.get())
                    && !mIsRefreshing.get();
        }

        @Override
        protected void loadContent() {
            fetchPages(true);
        }
    }

    /**
     * Takes the downloaded content and splits what we got into categories.
     */
    private void splitToPages(String json) {
        // create StartData from JSON
        StartData data = new Gson().fromJson(json, StartData.class);

        // if we don't have data that we need, refetch
        if (data == null) {
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
            // Parsing a null or empty string gives null data, and then a fresh download is
            // started.
            fetchPages(((CustomApplication) getActivity().getApplication()).mConfigurationChanged.get());
            return;
        }

        mStartPages = createPages(data);
        setupPagesAdapter();
    }

    /**
     * highPriority picks the job priority, HIGH when true and MID otherwise.
     */
    private void fetchPages(boolean highPriority) {
        // Allows only one fetch at a time. The flag is cleared when the fetched event arrives or
        // in onResume.
        if (mIsRefreshing.get()) {
            return;
        }

        mIsRefreshing.set(true);
        // Drops the saved JSON, so a state saved during the fetch holds no stale pages.
        mStartJson = null;

        EventBus.clearCaches();
        mJobManager.addJobInBackground(new StartDataFetcherJob(StartDataFetcherJob.FLIP_DATA, highPriority ? Priority.HIGH : Priority.MID, getActivity()));
    }

    /**
     * Sets an adapter for the supplied flip view, or clears it if no pages are available.
     */
    private void setupPagesAdapter() {
        // Can be called before the view exists, from onCreate, and again later from onViewCreated.
        if (getActivity() == null || mFlipView == null) {
            return;
        }

        if (mStartPages == null) {
            // With no pages the adapter is removed, so the empty view, the progress indicator, is
            // shown.
            mFlipView.setAdapter(null);
            return;
        }

        mPagesAdapter = new StartFlipAdapter(this, mStartPages, mUsedArticleTitles);
        mFlipView.setAdapter(mPagesAdapter);

        // Schedules tutorial screen 2 after a 1500 ms delay until it has been shown.
        if (!TutorialSettings.getInstance(getActivity()).didShowTutorial(2)) {
            MiscUtils.getInstance(getActivity()).openTutorialScreen(2, new Handler(), 1500);
        }
    }

    /**
     * Returns a sequence of pages.<br/>
     * <br/>
     * Every page holds up to twice the flip row count of tiles; the first page holds half as many
     * if there are top teasers.<br/>
     * <br/>
     * The add more tile is appended after the last tile.
     */
    private ArrayList<StartPage> createPages(StartData startData) {
        /// STEP 1:
        // create a simple flat list of tiles in the correct order
        List<Ressort> ressorts = startData.getRessorts();
        List<Ressort> topics = startData.getTopics();

        ArrayList<Ressort> tiles = new ArrayList<Ressort>();
        // Config order sets the tile order. Inactive entries are skipped, and non-topic entries
        // that the data does not contain are dropped.
        for (Ressort ressortFromConfig : mConfiguration) {
            if (!ressortFromConfig.isActiveRessort()) {
                continue;
            }

            if (ressortFromConfig.isActionTile()) {
                tiles.add(ressortFromConfig);
                continue;
            }

            if (ressortFromConfig.isTopic()) {
                // indexOf depends on Ressort.equals to match a config entry with its downloaded
                // counterpart.
                int index = topics.indexOf(ressortFromConfig);
                if (index != -1) {
                    Ressort ressort = topics.get(index);
                    ressort.setTopic(true);
                    tiles.add(ressort);
                } else {
                    // A topic with no download data is still shown, using the config entry itself.
                    tiles.add(ressortFromConfig);
                }
            } else {
                int index = ressorts.indexOf(ressortFromConfig);
                if (index != -1) {
                    tiles.add(ressorts.get(index));
                }
            }
        }

        // append add more tile
        Ressort addResort = new Ressort();
        addResort.setActive(true);
        addResort.setAddMoreTile(true);
        tiles.add(addResort);


        /// STEP 2:
        // create pages
        int tilesPerPage = DisplayUtils.getFlipRowCount(getActivity()) * 2;

        // check if there is a teaserpage and if so
        // add the appropriate number of tiles of it to the first page
        Ressort teaserData = startData.getTopTeasers();
        if (teaserData != null) {
            // Titles already used by top teasers are handed to the adapter. Without teasers the
            // earlier list is kept.
            mUsedArticleTitles = new ArrayList<>();
            for (Article article : teaserData.getArticles()) {
                mUsedArticleTitles.add(article.getTitle());
            }
        }
        int firstPageTiles = teaserData != null
                ? (tilesPerPage / 2)
                : tilesPerPage;

        ArrayList<Ressort> tileBuffer = new ArrayList<Ressort>();
        ArrayList<StartPage> pages = new ArrayList<StartPage>();
        // fill the first page with some tiles, if we have any left
        for (int i = 0; i < firstPageTiles && !tiles.isEmpty(); i++) {
            tileBuffer.add(tiles.remove(0));
        }
        // The first page is always created, even with no tiles left, and it alone carries the
        // teasers and breaking news.
        pages.add(new StartPage(tileBuffer, teaserData, startData.getBreakingNews()));

        // if there are any remaining tiles, fill the other pages
        while (!tiles.isEmpty()) {
            // tileBuffer is reused across pages, so StartPage must copy the list it gets, or every
            // page would share the last contents.
            tileBuffer.clear();
            for (int i = 0; i < tilesPerPage && !tiles.isEmpty(); i++) {
                tileBuffer.add(tiles.remove(0));
            }
            pages.add(new StartPage(tileBuffer));
        }

        return pages;
    }

    @Override
    public void onDestroy() {
        EventBus.clearCaches();
        super.onDestroy();
    }

    /**
     * Handles finished start data downloads for the flip view.
     * @param event The downloaded start json that is stored in an object.
     */
    public void onEventMainThread(StartDataFetcherJob.OnStartDataFetchedEvent event){
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // if not flip job finished
        if(!event.isFlip()){
            return;
        }

        CustomApplication application = ((CustomApplication) activity.getApplication());

        boolean isOnline = NetworkUtils.getInstance(activity).isOnline();
        ((CustomApplication) activity.getApplication()).mConfigurationChanged.set(!isOnline);
        mConfiguration = new ArrayList<>();
        // Reloads the configuration before createPages, which reads mConfiguration.
        mConfiguration.addAll(CategoriesSettings.getInstance(activity).getConfiguration());
        // Cleared before the null check so that a failed download does not block later refreshes.
        mIsRefreshing.set(false);
        if (event.getStartData() == null) {
            ((DialogActionBarActivity) activity).hideLoadingOverlay();
            ((DialogActionBarActivity) activity).openAlertDialog(
                    R.string.title_info, R.string.downloadFailed, R.string.message_startpage, isOnline ? R.string.empty : R.string.device_is_offline);
            return;
        }

        mStartData = event.getStartData();

        final ArrayList<StartPage> pages = createPages(mStartData);
        // return if there are no pages after all the adding, so there is not really much to do
        if (pages.isEmpty()) {
            ((DialogActionBarActivity) activity).hideLoadingOverlay();
            ((DialogActionBarActivity) activity).openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_startpage, R.string.empty);
            return;
        }
        mStartPages = pages;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setupPagesAdapter();
                ((DialogActionBarActivity) activity).hideLoadingOverlay();
            }
        });
        // Marks the data as fresh for the 15 minute check in onResume.
        application.mStartPageLastUpdated = DateTime.now().getMillis();

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openPushedArticle();
        }
    }

    // prevents further page flips while dragging until the current flip has settled
    private boolean lockDragFlip = false;

    public void startDrag(View dragView) {
        dragContainer.startDrag(dragView);
    }

}
