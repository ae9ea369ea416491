/*
 * Builds the scrolling start page as a two-column grid of category tiles. fetchData queues a
 * background fetch job and a categories task; the fetched StartData arrives on the main thread in
 * onEventMainThread, and setup merges it with the saved category configuration into grid items for
 * the adapter. The fragment listens on the event bus only between onStart and onStop, and the
 * refreshing flag keeps a second fetch from being queued until a result arrives or the fragment
 * stops. The adapter's delete and drop callbacks write the changed configuration back to the
 * settings, and a connectivity receiver registered between onResume and onPause can start a fetch.
 */
package com.branetra.news.modules.start.scroll;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.push.GCMChannelClient;
import com.branetra.news.modules.ressort.flip.RessortActivity;
import com.branetra.news.modules.start.event.OnChangeToListEvent;
import com.branetra.news.modules.start.scroll.animation.RecyclerViewScrollAnimator;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.modules.webview.WebViewActivity;
import com.branetra.news.utils.ads.AdManager;
import com.branetra.news.utils.cache.CategoriesFetcherTask;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.StartDataFetcherJob;
import com.branetra.news.utils.ivw.IVWManager;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.plus.PlusContent;
import com.branetra.news.utils.text.Filter;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class StartScrollFragment extends BaseFragment {

    /**
     * Used as the log tag and returned by getName.
     */
    private static final String TAG = "StartScrollFragment";

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Keys under which the JSON string and the configuration list are written in
     * onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_JSON = "STATE_JSON";
    private static final String STATE_CONFIG = "STATE_CONFIG";

    /**
     * Data the grid was last built from; null until a fetch succeeds or saved JSON is parsed, and
     * the connectivity receiver treats null as a reason to fetch.
     */
    private StartData startData;
    private String startJson;
    /**
     * Set in fetchData and cleared when a fetch result arrives or in onStop; while it is true,
     * fetchData, the refresh menu item and the connectivity receiver start no new fetch.
     */
    private AtomicBoolean refreshing = new AtomicBoolean(false);

    private StartScrollAdapter adapter;
    private JobManager jobManager;
    private CategoriesSettings settings;
    /**
     * The user's ordered category list; setup builds tiles in this order, onDelete marks entries
     * inactive and onDrop replaces it with a reordered copy.
     */
    private ArrayList<Ressort> configuration;
    /**
     * Null until onCreateView has run.
     */
    private View loadingView;
    /**
     * Titles already shown on the page, so that two tiles, or a tile and the top teaser, never
     * show the same article title.
     */
    private List<String> usedArticleTitles = new ArrayList<>();
    private LoadingBroadcastReceiver loadingBroadcastReceiver = new LoadingBroadcastReceiver();

    public StartScrollFragment() {
    }

    /**
     * Puts the section number into the argument bundle under ARG_SECTION_NUMBER.
     */
    public static StartScrollFragment newInstance(int sectionNumber) {
        StartScrollFragment fragment = new StartScrollFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Application-wide flag; onEventMainThread sets it to true when a fetch finished while
     * offline, so the next resume or connectivity change fetches again.
     */
    private boolean hasConfigChanged() {
        return CustomApplication.getInstance().mConfigurationChanged.get();
    }

    /**
     * The loading view is shown even when a fetch is already running, so a second call only
     * re-shows it and never queues another job; refreshing is cleared again in onEventMainThread
     * or onStop.
     */
    private void fetchData() {
        // Null before onCreateView.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }

        if (refreshing.get()) {
            return;
        }
        refreshing.set(true);
        // Cleared so the saved state holds no JSON from an earlier load while the new fetch runs.
        startJson = null;

        EventBus.clearCaches();
        // The FLIP_DATA job's result is handled in onEventMainThread, which ignores events whose
        // isFlip is false.
        jobManager.addJobInBackground(new StartDataFetcherJob(StartDataFetcherJob.FLIP_DATA, Priority.HIGH, getActivity()));
        // The callback does nothing with the returned list.
        new CategoriesFetcherTask(getActivity(), new CategoriesFetcherTask.Callback() {
            @Override
            public void fetched(List<Ressort> ressorts) {

            }
        }).execute();
    }

    /**
     * Prefers the ressort's own image and falls back to the chosen article's image; empty strings
     * count as missing, so a ressort image of "" with an article image "x" gives "x", and two
     * empty values give null.
     */
    @Nullable
    private static String getImageUrl(@Nullable Ressort ressort, @Nullable Article topArticle) {
        String imageUrl = null;

        if (ressort != null) {
            imageUrl = ressort.getRessortImage();
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            return imageUrl;
        }

        if (topArticle != null) {
            imageUrl = topArticle.getImageURL();
        }

        if (!TextUtils.isEmpty(imageUrl)) {
            return imageUrl;
        }

        return null;
    }

    /**
     * The action bar title is the search item for topics and the ressort title otherwise, and the
     * extra is only added when that title is not empty.
     */
    @NonNull
    private static Intent getRessortIntent(@NonNull Context context, @NonNull Ressort ressort) {
        Intent intent = new Intent(context, RessortActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ARG_RESSORT", ressort);
        String title = ressort.isTopic() ? ressort.getSearchItem() : ressort.getRessortTitle();
        if (!TextUtils.isEmpty(title)) {
            intent.putExtra("ARG_ACTIONBAR_TITLE", title);
        }
        return intent;
    }

    /**
     * Needs startData, configuration and loadingView to be set; without an adapter it does nothing
     * beyond showing the loading view.
     */
    private void setup() {
        loadingView.setVisibility(View.VISIBLE);

        if (adapter != null) {
            List<Ressort> ressorts = new ArrayList<>();

            List<Ressort> startRessorts = startData.getRessorts();
            List<Ressort> topics = startData.getTopics();

            // Tile order follows the configuration: inactive entries are skipped, action tiles are
            // taken as they are, topics use the fetched topic equal to the entry or else the entry
            // itself, and ordinary ressorts with no fetched match are dropped.
            for (Ressort config : configuration) {
                if (!config.isActiveRessort()) {
                    continue;
                }

                if (config.isActionTile()) {
                    ressorts.add(config);
                    continue;
                }

                int index;
                if (config.isTopic()) {
                    if ((index = topics.indexOf(config)) != -1) {
                        Ressort topic = topics.get(index);
                        // The topic is flagged so the grid item and getRessortIntent treat it as a
                        // topic and use its search name.
                        topic.setTopic(true);
                        ressorts.add(topic);
                    } else {
                        ressorts.add(config);
                    }
                } else {
                    if ((index = startRessorts.indexOf(config)) != -1) {
                        ressorts.add(startRessorts.get(index));
                    }
                }
            }

            // The tile that opens the category screen is added after every configured entry.
            Ressort addRessort = new Ressort();
            addRessort.setActive(true);
            addRessort.setAddMoreTile(true);

            ressorts.add(addRessort);

            // Seeded with the top teaser titles so that ressort tiles pick other articles.
            usedArticleTitles.clear();

            Ressort topTeasers = startData.getTopTeasers();
            if (topTeasers != null) {
                List<Article> teaserArticles = topTeasers.getArticles();
                if (teaserArticles != null) {
                    for (Article teaserArticle : teaserArticles) {
                        usedArticleTitles.add(teaserArticle.getTitle());
                    }
                }
            }

            List<StartScrollGridItem> gridItems = new ArrayList<>();
            // The top teaser always sits at position 0 and the ad banner, when ads are enabled, at
            // position 1; the span lookup in onCreateView gives exactly these positions the full
            // width.
            gridItems.add(new StartScrollGridItem(topTeasers, startData.getBreakingNews()));

            if (AdManager.getInstance(getContext()).isEnabled()) {
                gridItems.add(StartScrollGridItem.adBannerItem());
            }

            //loop through ressorts and fill GridItems
            for (Ressort ressort : ressorts) {
                Intent intent;
                Article ressortArticle = null;
                CharSequence articleTitle = null;
                List<Article> articles;

                // A ressort without an article list gets no tile at all.
                if ((articles = ressort.getArticles()) == null) {
                    continue;
                }

                // Takes the first non-null article whose title is not yet used; if every title is
                // taken the loop runs out and the last non-null article is kept, e.g. articles A
                // and B both already shown leave B chosen and two log lines.
                for (Article article : articles) {
                    if (article == null) {
                        continue;
                    }

                    ressortArticle = article;

                    if (!usedArticleTitles.contains(article.getTitle())) {
                        break;
                    }

                    Log.v(TAG, "articleTitle already in use! " + article.getTitle());
                }

                if (ressortArticle != null) {
                    // The formatted title is filtered and, for plus content, gets the small white
                    // plus icon in front.
                    articleTitle = Filter.filterString(ressortArticle.getFormattedTitle());
                    if (PlusContent.isPlus(ressortArticle)) {
                        articleTitle = PlusContent.prepend(PlusContent.Icon.WHITE_SMALL, articleTitle);
                    }
                    // Recorded so that later tiles skip this article.
                    usedArticleTitles.add(ressortArticle.getTitle());
                }

                StartScrollGridItem gridItem = new StartScrollGridItem(ressort, articleTitle);

                FragmentActivity activity = getActivity();

                // Add-more tiles open the category screen, action tiles open a web view for action
                // 1 or the ressort's own intent for action 2, and ordinary tiles open the ressort;
                // any other action value leaves the item without an intent.
                if (ressort.isAddMoreTile()) {
                    intent = new Intent(activity, CategoriesActivity.class);
                    gridItem.setIntent(intent);
                } else if (ressort.isActionTile()) {
                    switch (ressort.getActionFromActionTile()) {
                        case 1: {
                            intent = new Intent(activity, WebViewActivity.class);
                            intent.putExtra("ARG_URL", ressort.getActionUrl());
                            gridItem.setIntent(intent);
                            break;
                        }

                        case 2: {
                            intent = ressort.getIntentToCast();
                            gridItem.setIntent(intent);
                            break;
                        }
                    }
                } else {
                    intent = getRessortIntent(activity, ressort);
                    gridItem.setIntent(intent);
                }

                gridItem.setImageUrl(getImageUrl(ressort, ressortArticle));
                gridItems.add(gridItem);
            }

            // The item list is replaced as a whole, not merged.
            adapter.setItems(gridItems);
            adapter.notifyDataSetChanged();

            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false when there is no adapter yet, otherwise the result of adapter.endEditing.
     */
    public boolean exitEditMode() {
        return adapter != null && adapter.endEditing();
    }

    /**
     * Called on the main thread by the event bus; events that arrive while detached from an
     * activity or that are not flip data are ignored, leaving refreshing unchanged.
     */
    public void onEventMainThread(StartDataFetcherJob.OnStartDataFetchedEvent event) {
        FragmentActivity activity = getActivity();

        if (activity != null && event.isFlip()) {
            CustomApplication application = CustomApplication.getInstance();
            boolean isConnected = NetworkUtils.getInstance(activity).isOnline();
            // Offline results mark the configuration as changed, so onResume and the connectivity
            // receiver fetch again once the device is back online.
            application.mConfigurationChanged.set(!isConnected);

            settings = CategoriesSettings.getInstance(activity);
            // A copy, so that edits in onDelete and onDrop change the settings only through
            // saveConfiguration.
            configuration = new ArrayList<>(settings.getConfiguration());

            GCMChannelClient.getInstance(getActivity()).activateDefaultCategories();

            // Cleared before setup so that a refresh can be started again even if setup or the
            // dialogs fail.
            refreshing.set(false);

            if (event.getStartData() != null) {
                startData = event.getStartData();

                setup();

                ((DialogActionBarActivity) activity).hideLoadingOverlay();

                // onResume fetches again once this time is more than 15 minutes old.
                application.mStartPageLastUpdated = DateTime.now().getMillis();

                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).openPushedArticle();
                }
            } else {
                DialogActionBarActivity a = (DialogActionBarActivity) activity;
                a.hideLoadingOverlay();
                // The last line of the dialog says the device is offline only when no connection
                // was found.
                a.openAlertDialog(
                        R.string.title_info,
                        R.string.downloadFailed,
                        R.string.message_startpage,
                        isConnected ? R.string.empty : R.string.device_is_offline
                );
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The instance, with its adapter, data and configuration, is kept when the activity is
        // recreated.
        setRetainInstance(true);

        jobManager = CustomApplication.getInstance().getJobManager();

        // Restores the saved JSON and configuration and rebuilds the grid without a network fetch.
        // The fetch runs in onResume, after onStart has registered for its result: fetched here, a
        // fast answer came before the registration and was lost, leaving the grid loading forever.
        if (savedInstanceState != null) {
            startJson = savedInstanceState.getString(STATE_JSON);
            configuration = savedInstanceState.getParcelableArrayList(STATE_CONFIG);
            if (startJson != null) {
                startData = new Gson().fromJson(startJson, StartData.class);
                if (startData != null) {
                    setup();
                    return;
                }
            }
        }
    }

    /**
     * startJson is null after any fetch started in this instance, so only JSON restored in
     * onCreate is carried on.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_JSON, startJson);
        outState.putParcelableArrayList(STATE_CONFIG, configuration);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration happens here so that results of the fetch started in onResume are received.
        EventBus.getDefault().register(this);

        IVWManager.getInstance(getContext()).startAGOFSession(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister call in onPause.
        getActivity().registerReceiver(loadingBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        CustomApplication application =
                ((CustomApplication) getActivity().getApplication());

        // Fetches when the configuration flag is set or the last successful load is older than 15
        // minutes, e.g. last load at 10:00 and resume at 10:16.
        if (
                application.mConfigurationChanged.get()
                        ||
                        new DateTime(application.mStartPageLastUpdated)
                                .plusMinutes(15).isBeforeNow()) {

            DialogActionBarActivity a = (DialogActionBarActivity) getActivity();
            a.showLoadingOverlay(R.string.info, R.string.sync_data_message);

            fetchData();
        }

        TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_startFlip);

        // When the first branch already started a fetch, refreshing is true and this call only
        // shows the loading view again; otherwise it starts a fetch on every resume once the view
        // exists.
        if (adapter != null) {
            fetchData();
            adapter.notifyDataSetChanged();
            adapter.loadAd();
        }

        logIVWEvent(false);
    }

    /**
     * Also ends the grid's edit mode so that dragging or deleting does not continue after the
     * fragment leaves the screen.
     */
    @Override
    public void onPause() {
        getActivity().unregisterReceiver(loadingBroadcastReceiver);
        exitEditMode();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Paired with the register call in onStart.
        EventBus.getDefault().unregister(this);
        // A fetch still running is not heard of any more, so onResume fetches again.
        refreshing.set(false);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scroll_start_page, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.scroll_start_recycler_view);

        loadingView = view.findViewById(R.id.scroll_start_loading);

        Context context = inflater.getContext();
        // Two columns; full-width rows are defined by the span lookup below.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);

        final int tileSpacing = context.getResources().getDimensionPixelSize(R.dimen.start_scroll_tile_spacing);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Views without an adapter position, such as those being removed, get no offsets.
                int position = parent.getChildAdapterPosition(view);
                if (position < 0) {
                    return;
                }

                int type = adapter.getItemViewType(position);

                // only regular tiles get spacing
                if (type == StartScrollAdapter.ViewType.TYPE_RESSORT_TILE) {
                    outRect.top = tileSpacing;
                    // Even positions get half the spacing on the right and odd positions half on
                    // the left, so two neighbouring tiles share one full gap; with a spacing of 8
                    // px each side gets 4 px.
                    if (position % 2 == 0) {
                        outRect.right = tileSpacing / 2;
                    } else {
                        outRect.left = tileSpacing / 2;
                    }
                }
            }
        });

        adapter = new StartScrollAdapter(recyclerView);
        adapter.setActionListener(new StartScrollAdapter.ActionListener() {

            // Only ordinary ressort tiles show a loading state and reset the flip fragment state;
            // add-more and action tiles just start their intent.
            @Override
            public void onItemClick(StartScrollGridItem item, StartScrollAdapter.TileViewHolder holder, int position) {
                Intent intent = item.getIntent();
                startActivity(intent);

                if (!item.isAddMore() && !item.isAction()) {
                    holder.startLoading();
                    CustomApplication.getInstance().initStateInRessortFlipFragment();
                }
            }

            // The tile is removed from a copy of the adapter's items; the matching configuration
            // entry is found by equals and marked inactive rather than removed, then the whole
            // configuration is saved.
            @Override
            public void onDelete(StartScrollGridItem item, StartScrollAdapter.TileViewHolder holder, int position) {
                List<StartScrollGridItem> newItems = new ArrayList<>(adapter.getItems());
                newItems.remove(position);
                adapter.setItems(newItems);
                adapter.notifyDataSetChanged();

                Ressort ressort = item.getRessort();

                int index;
                if ((index = configuration.indexOf(ressort)) != -1) {
                    configuration.get(index).setActive(false);
                }

                settings.saveConfiguration(configuration);
            }

            // The new configuration lists the shown tiles in their dragged order and appends every
            // entry not shown, in its old order; for [A, B, C] with C inactive and the grid
            // showing B then A, the result is [B, A, C].
            @Override
            public void onDrop() {
                ArrayList<Ressort> newConfig = new ArrayList<>();
                int index;
                for (StartScrollGridItem newItem : adapter.getItems()) {
                    if ((index = configuration.indexOf(newItem.getRessort())) != -1) {
                        Ressort ressort = configuration.get(index);

                        newConfig.add(ressort);
                    }
                }

                for (Ressort config : configuration) {
                    if (!newConfig.contains(config)) {
                        newConfig.add(config);
                    }
                }

                settings.saveConfiguration(newConfig);

                configuration = newConfig;

                adapter.notifyDataSetChanged();
            }
        });

        adapter.setFragmentManager(getFragmentManager());

        //adjust recyclerview
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The top teaser, and the ad banner when the adapter has one, take both columns;
                // every later position takes one.
                int offset = (adapter.hasAd()) ? 2 : 1;
                return (position < offset) ? 2 : 1;
            }
        };

        // Span indexes are cached, which relies on getSpanSize returning the same value for a
        // position between layouts.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        layoutManager.setSpanSizeLookup(spanSizeLookup);

        RecyclerViewScrollAnimator scrollAnimator = new RecyclerViewScrollAnimator(recyclerView);
        adapter.setViewAnimator(scrollAnimator);

        recyclerView.setAdapter(adapter);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.start_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_refresh) {
            // In list mode the refresh item switches the start page to the list view instead of
            // refreshing; otherwise a refresh starts only when no fetch is running and the device
            // is online.
            if (GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
                System.gc();
                EventBus.getDefault().post(new OnChangeToListEvent());
            } else if (!refreshing.get()) {
                if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openOfflineDialog(R.string.device_is_offline_complete, true);
                } else {
                    DialogActionBarActivity a = (DialogActionBarActivity) getActivity();
                    a.showLoadingOverlay(R.string.info, R.string.sync_data_message);
                    fetchData();
                    if (adapter != null) {
                        adapter.loadAd();
                    }
                    logIVWEvent(true);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logs only when the manager is enabled and has a non-empty homepage tag; refresh tells it
     * whether the event comes from a manual refresh.
     */
    private void logIVWEvent(boolean refresh) {
        IVWManager manager = IVWManager.getInstance(getContext());
        String tag = manager.getIVWHomepageTag();
        if (manager.isIVWEnabled() && !TextUtils.isEmpty(tag)) {
            Log.e(TAG, "We are logging the homepage tag! refreshed? " + refresh);
            manager.logIVWEvent(refresh, tag);
        }
    }

    @Override
    protected String getName() {
        return TAG;
    }

    /**
     * condition is true when no fetch runs and there is no data, the data has no ressorts or the
     * configuration flag is set; loadContent then starts a fetch.
     */
    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {

        @Override
        protected boolean condition() {
            return !refreshing.get() &&
                    (startData == null ||
                            startData.getRessorts().isEmpty()
                            || hasConfigChanged());
        }

        @Override
        protected void loadContent() {
            fetchData();
        }
    }
}
