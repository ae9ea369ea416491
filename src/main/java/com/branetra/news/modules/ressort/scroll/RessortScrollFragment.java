/*
 * Shows one ressort as a vertical RecyclerView list with ad banners mixed in, and opens articles
 * behind an authentication check. onResume, and onRessortUpdated when no adapter exists yet, call
 * setupPagesAdapter. It builds the adapter from the ressort's articles once
 * populateArticlesWithAds has inserted banner placeholders, then starts ad loading, logs an IVW
 * event and adds a scroll listener that fetches the next result page near the end. Because banners
 * take list slots, loadArticle turns an adapter position back into an article index before opening
 * the pager. A tap the authenticator refuses is kept and retried on the next resume, and the
 * layout manager's state is saved and restored across recreation.
 */
package com.branetra.news.modules.ressort.scroll;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.Authenticator.OnAuthenticationFinished;
import com.branetra.auth.Authenticator.OnAuthenticationFinishedDoNotOpenOfferPage;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.ressort.AvailableRessortsManager;
import com.branetra.news.modules.ressort.flip.BaseRessortFragment;
import com.branetra.news.modules.ressort.flip.LoaderCallback;
import com.branetra.news.utils.ads.AdManager;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.ivw.IVWManager;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Displays a ressort as vertical cardview compilation
 */
public class RessortScrollFragment extends BaseRessortFragment implements LoaderCallback, OnScrollListener {

    private static final String TAG = "RessortScrollFragment";
    private static final String LIST_STATE_KEY = "ArticlesState";

    /**
     * Banner spacing in list positions; populateArticlesWithAds and the adapter's slot lookup both
     * depend on it.
     */
    static final int AD_BANNER_DENSITY = 6;
    /**
     * Cap on inserted banners, matching the adapter's three ads.
     */
    static final int AD_COUNT = 3;

    private LinearLayoutManager manager;

    private View mProgressIndicator, mNoResultsView;
    private TextView mResultText;
    private RecyclerView mScrollView;
    private RessortScrollAdapter adapter;
    /**
     * Saved layout manager state, applied in onResume after the adapter is set up.
     */
    private Parcelable mListState;
    private AtomicBoolean mUpdatedArticleWasOpened;

    /**
     * Arms the end-of-list trigger. It is cleared when a next-page fetch starts and set again when
     * updated articles arrive, so only one fetch starts per armed period.
     */
    private boolean loading = true;
    int pastVisiblesItems, visibleItemCount, totalItemCount;
    int loadNextFactor = 6;

    /**
     * Used only by onScroll: the highest last-visible index so far, and the last index that
     * already triggered a page load.
     */
    private int lastItemSeen, preLastItem;

    /**
     * Adapter position of a tap the authenticator refused; non-null means onResume tries to open
     * it again.
     */
    private Integer actionOpenArticle = null;

    OnClickListener openArticle = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The adapter stored this position as the row's tag at bind time.
            final int position = (int)view.getTag();
            OnAuthenticationFinished callback = new OnAuthenticationFinished() {
                @Override
                public void onAllowed(Context context) {
                    actionOpenArticle = null;
                    loadArticle(position, context, false);
                }

                @Override
                public void onNotAllowed() {
                    // Kept so that onResume can try again.
                    actionOpenArticle = position;
                }
            };
            Article article = adapter.getItem(position);
            // Access is checked with the article's node id, the ressort path and the paywall
            // property; the callback decides whether the article opens.
            Authenticator.getInstance(getActivity()).checkSection(-1, callback,
                    article.getArticleNodeId(),
                    getRessort().getRessortPath(),
                    article.getPaywallProperty());
        }
    };

    public static Fragment newInstance() {
        return new RessortScrollFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUpdatedArticleWasOpened = new AtomicBoolean(false);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Own layout: fragment_start_flip's flip_view is the start page's FlipView, not a list.
        View rootView = inflater.inflate(R.layout.fragment_ressort_scroll, container, false);
        mProgressIndicator = rootView.findViewById(R.id.progressIndicator);
        mNoResultsView = rootView.findViewById(R.id.noResultsText);
        mResultText = (TextView) mNoResultsView.findViewById(R.id.resultText);

        initScrollView(rootView);

        // Keeps the restored list state until onResume can apply it to a new layout manager.
        if (savedInstanceState != null) {
            mListState = savedInstanceState.getParcelable(LIST_STATE_KEY);
        }

        return rootView;
    }

    private void initScrollView(View rootView) {
        mScrollView = (RecyclerView) rootView.findViewById(R.id.flip_view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a ressort there is nothing to show or restore.
        if(getRessort() == null) {
            return;
        }

        // The retry uses the DoNotOpenOfferPage callback, and both outcomes clear the pending
        // position, so a refused tap is retried only once.
        if(actionOpenArticle != null) {
            OnAuthenticationFinishedDoNotOpenOfferPage callback = new OnAuthenticationFinishedDoNotOpenOfferPage() {
                @Override
                public void onAllowed(Context context) {
                    // The position is read before it is cleared, because loadArticle needs it.
                    loadArticle(actionOpenArticle, context, false);
                    actionOpenArticle = null;
                }

                @Override
                public void onNotAllowed() {
                    actionOpenArticle = null;
                }
            };
            Article article = adapter.getItem(actionOpenArticle);
            Authenticator.getInstance(getActivity()).checkSection(-1, callback,
                    article.getArticleNodeId(),
                    getRessort().getRessortPath(),
                    article.getPaywallProperty());
        }

        if (getRessort().getArticles().isEmpty()) {
            // Offline with no articles also shows an alert; the no-results text shows either way.
            if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed,
                        R.string.message_ressort, R.string.device_is_offline);
            }
            showNoResultsMessage();
        } else {
            hideNoResultsMessage();
            // Syncs article state and applies the ressort the application holds, then clears that
            // holder so the same ressort is not applied on a later resume.
            CustomApplication application = CustomApplication.getInstance();
            application.syncWithArticleState();
            updateRessort(application.getRessort());
            application.setRessort(null);
            setupPagesAdapter();

            // Restored here because manager is the one setupPagesAdapter has just created.
            if (mListState != null) {
                manager.onRestoreInstanceState(mListState);
            }
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageLab.getInstance(getActivity()).cancelAll();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ressort_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_refresh) {
            if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                // A refresh runs only when none is in progress, content is loaded and the ressort
                // is not a topic.
                if (!mIsRefreshing.get() && getRessort() != null) {
                    if (CustomApplication.getInstance().getStateInRessortFlipFragment().isThereLoadedContent() && !getRessort().isTopic()) {
                        ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
                        ((CustomApplication) getActivity().getApplication()).mTmpReadArticleNodeId = null;
                        refresh(true);
                    }
                }
            } else {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.device_is_offline);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadArticle(int position, Context context, boolean forceUpdate) {
        if (getActivity() == null || isDetached()) {
            return;
        }

        int articlePosition = position;
        AdManager adManager = AdManager.getInstance(context);

        if (adManager.isEnabled()) {
            // Banners sit at positions 0, 6 and 12, so the count at or before a position is
            // position / 6 + 1, capped at AD_COUNT. Position 7 gives index 1 and article 7 - 1 - 1
            // = 5; position 20 gives min(3, 2) = 2 and article 17.
            int index = Math.min(position / RessortScrollFragment.AD_BANNER_DENSITY, RessortScrollFragment.AD_COUNT - 1);

            // Fix position due to Ad placement
            articlePosition = position - index - 1;
        }

        // The pager gets the article index in the ressort's own list, which has no banners.
        ArticlePagerActivity.openArticle()
                .fromRessort(getRessort())
                .atPosition(articlePosition)
                .withActionBarTitle(getTitle())
                .asForceUpdate(forceUpdate)
                .now(getActivity());
    }

    @Override
    public void setUpdatedArticleOpened() {
        mUpdatedArticleWasOpened.set(true);
    }

    @Override
    protected void onRessortUpdated() {
        // Reads and clears the refresh flag in one step. Clearing it before the UI runnable lets
        // setupPagesAdapter, which returns early while refreshing, do its work inside that
        // runnable.
        final boolean manualRefresh = mIsRefreshing.getAndSet(false);

        // All list and view work is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<Article> articles = getRessort().getArticles();

                RessortScrollAdapter adapter = (RessortScrollAdapter) mScrollView.getAdapter();
                // A ressort fetched by path has no adapter yet: its first result sets the list up.
                if (adapter == null) {
                    if (articles.isEmpty()) {
                        showNoResultsMessage();
                    } else {
                        hideNoResultsMessage();
                        setupPagesAdapter();
                    }
                    return;
                }
                // Later results replace the adapter's list, with banners recomputed from the
                // ressort's full article list.
                adapter.articlesUpdated(populateArticlesWithAds(articles));

                ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

                // Re-arms the end-of-list trigger for the next page.
                loading = true;

                // Only a menu refresh reloads the ads and logs a refresh IVW event; page loads
                // from scrolling do neither.
                if (manualRefresh) {
                    adapter.loadAds();
                    logIVWEvent(true);
                }
            }
        });
    }

    private void showNoResultsMessage() {
        ((DialogActionBarActivity)getActivity()).hideLoadingOverlay();
        mProgressIndicator.setVisibility(View.GONE);
        mNoResultsView.setVisibility(View.VISIBLE);
        mResultText.setVisibility(View.VISIBLE);
        // German no-results text quoting the ressort title in typographic quotes written as HTML
        // entities, or the search item when the title is empty. With no ressort the quoted part is
        // left out.
        mResultText.setText(Html.fromHtml("Keine Treffer " + (getRessort() == null ? "" : "zu &bdquo;"
                + (TextUtils.isEmpty(getRessort().getRessortTitle()) ? getRessort().getSearchItem() : getRessort().getRessortTitle())
                + "&ldquo; ") + "gefunden."));
    }

    private void hideNoResultsMessage() {
        // The spinner stays visible while there is no ressort or it has no articles yet.
        mProgressIndicator.setVisibility(getRessort() == null || getRessort().getArticles().isEmpty() ? View.VISIBLE : View.GONE);
        mNoResultsView.setVisibility(View.GONE);
        mResultText.setVisibility(View.GONE);
    }

    private void setupPagesAdapter() {
        if (getActivity() == null || mScrollView == null) {
            return;
        }

        Ressort ressort = getRessort();
        // An empty ressort clears the list instead of building an adapter.
        if(ressort == null || ressort.getArticles().isEmpty()) {
            mScrollView.setAdapter(null);
            return;
        }

        // While a refresh runs the existing list is kept; onRessortUpdated clears the flag and
        // updates the list.
        if (mIsRefreshing.get()) {
            return;
        }

        trackRessort();

        // The row layout choice comes from a boolean resource, so it can differ by configuration.
        boolean leftAligned = getActivity().getResources().getBoolean(R.bool.left_aligned_ressort_image);

        adapter = new RessortScrollAdapter(this, mScrollView, ressort,
                populateArticlesWithAds(ressort.getArticles()), leftAligned, openArticle);
        // Ads load once per new adapter; the adapter's listener adds each view when its ad first
        // loads.
        adapter.loadAds();

        logIVWEvent(false);

        manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mScrollView.setLayoutManager(manager);
        mScrollView.setAdapter(adapter);

        // Pagination: only downward scrolls are checked.
        mScrollView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView,
                                   int dx, int dy) {
                //check for scroll down
                if (dy > 0) {
                    visibleItemCount = manager.getChildCount();
                    totalItemCount = manager.getItemCount();
                    pastVisiblesItems = manager.findFirstVisibleItemPosition();

                    if (loading) {

                        // loadNextFactor appears on both sides, so this holds once the first
                        // visible index plus the visible count reaches the item count; 4 visible
                        // from index 10 of 14 gives 14 >= 14.
                        if ((visibleItemCount + pastVisiblesItems - loadNextFactor) >= (totalItemCount - loadNextFactor)) {
                            loading = false;
                            autoLoadNextAvailableRessort();
                            com.branetra.news.utils.log.Log.v("...", "Last Item Wow !");
                            //Do pagination.. i.e. fetch new data
                        }
                    }
                }
            }
        });
    }

    private void autoLoadNextAvailableRessort() {
        com.branetra.news.utils.log.Log.d(TAG, "!!!!! load new articles !!!!!");
        if (getRessort() != null) {
            // The next page URL comes from the ressort; an empty one fetches nothing.
            String nextURL = getRessort().getNextResultURL();
            if (!TextUtils.isEmpty(nextURL)) {
                fetchRessort(nextURL);
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a manager, the state restored in onCreateView is saved again, so it survives
        // repeated recreation before the list is set up.
        if (manager != null) {
            mListState = manager.onSaveInstanceState();
        }
        outState.putParcelable(LIST_STATE_KEY, mListState);
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
                         final int totalItemCount) {
        // Index of the last visible item; 3 visible from index 5 gives 7.
        int lastSeen = firstVisibleItem + visibleItemCount - 1;

        if (lastSeen > lastItemSeen) {
            lastItemSeen = lastSeen;
            com.branetra.news.utils.log.Log.d(TAG, "Last Item seen: " + lastItemSeen);
        } else {
            com.branetra.news.utils.log.Log.d(TAG, "That bastard scrolled up: " + lastSeen);
        }

        // Only reaching the very last item loads more.
        if (lastSeen == totalItemCount - 1)
            if (preLastItem != lastSeen) { // to avoid duplicate calls for last page
                preLastItem = lastSeen;
                autoLoadNextAvailableRessort();

            }
    }

    /**
     * Banner entries already in the input are dropped first, so positions are recomputed from
     * scratch. With ads disabled the input list itself is returned.
     */
    private List<Article> populateArticlesWithAds(List<Article> articles) {
        AdManager adManager = AdManager.getInstance(getContext());

        if (!adManager.isEnabled()) {
            return articles;
        }

        ArrayList<Article> filteredArticles = new ArrayList<>();
        for (Article a : articles) {
            if (!a.isAdBanner()) {
                filteredArticles.add(a);
            }
        }

        ArrayList<Article> list = new ArrayList<>();

        // Put a Banner Ad each AD_BANNER_DENSITY articles
        int i = 0, adIndex = 0;
        for (Article article : filteredArticles) {
            // The counter i includes inserted banners, so with 14 articles the banners land at
            // positions 0, 6 and 12 and the list has 17 entries. Three articles give one banner
            // and 4 entries, and an empty input gives an empty list.
            if (i % AD_BANNER_DENSITY == 0 && adIndex < AD_COUNT) {
                list.add(Article.newAdBanner(adIndex++));
                ++i;
            }
            list.add(article);
            ++i;
        }

        return list;
    }

    /**
     * The IVW tag is looked up the same way as the adapter's OMS tag, through the registered
     * ressort with the same path; no tag means no event.
     */
    private void logIVWEvent(final boolean isManuallyRefreshed) {
        Context context = getContext();
        Ressort ressort = getRessort();
        if (context == null || ressort == null) {
            return;
        }
        IVWManager ivwManager = IVWManager.getInstance(context);
        if (ivwManager.isIVWEnabled()) {
            Ressort ressortForIvw = AvailableRessortsManager.getInstance().getRessort(ressort.getRessortPath());
            String ivwTag = ressortForIvw != null && ressortForIvw.getTags() != null ?
                    ressortForIvw.getTags().getIVWTag() : null;
            if (!TextUtils.isEmpty(ivwTag)) {
                ivwManager.logIVWEvent(isManuallyRefreshed, ivwTag);
            }
        }
    }

    /**
     * Required by OnScrollListener; no scroll state is tracked.
     */
    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
    }
}
