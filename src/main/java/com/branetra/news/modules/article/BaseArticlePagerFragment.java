package com.branetra.news.modules.article;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.events.OnArticlePagerPageChangedEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.RessortFetcherTask;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages ArticleFragment over the articles its activity's intent names: one article
 * (EXTRA_ARTICLE, EXTRA_ARTICLE_URL), a ressort (EXTRA_RESSORT), a ressort file in the cache
 * (EXTRA_LOCAL_RESSORT_PATH, from favourites and downloads) or a ressort path that is fetched
 * (EXTRA_RESSORT_PATH). It starts at EXTRA_POSITION, or at the article EXTRA_ARTICLE_NODE_ID names.
 * The current position is kept in CustomApplication's article pager state, which the article
 * pages compare with their own position. Near the end of a ressort its next page is fetched, and
 * the longer ressort is handed to the ressort list through CustomApplication.setRessort.
 * EXTRA_ACTIONBAR_TITLE and EXTRA_IS_PUSH are read by ArticlePagerActivity.
 */
public abstract class BaseArticlePagerFragment extends BaseFragment implements ArticleFragment.TrackingCallback {

    private static final String TAG = "BaseArticlePagerFragment";

    public static final String EXTRA_ARTICLE = "EXTRA_ARTICLE";
    public static final String EXTRA_ARTICLE_URL = "EXTRA_ARTICLE_URL";
    public static final String EXTRA_ARTICLE_NODE_ID = "EXTRA_ARTICLE_NODE_ID";
    public static final String EXTRA_RESSORT = "EXTRA_RESSORT";
    public static final String EXTRA_RESSORT_PATH = "EXTRA_RESSORT_PATH";
    public static final String EXTRA_LOCAL_RESSORT_PATH = "EXTRA_LOCAL_RESSORT_PATH";
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA_FORCE_DOWNLOAD = "EXTRA_FORCE_DOWNLOAD";

    private static final String STATE_RESSORT = "STATE_RESSORT";
    private static final String STATE_ARTICLES = "STATE_ARTICLES";
    private static final String STATE_POSITION = "STATE_POSITION";

    protected CustomViewPager mPager;
    protected List<Article> mArticles = new ArrayList<>();
    /**
     * The position of the page on screen; the start position until the first page change.
     */
    protected int mArticlePosition = 0;
    /**
     * The ressort the articles come from; null for a single article.
     */
    protected Ressort mRessort;

    private String mArticleNodeId;
    /**
     * Only the article the pager was opened on is downloaded again when EXTRA_FORCE_DOWNLOAD is set.
     */
    private boolean mForceDownload;
    private boolean mLoadingNextPage = false;

    private ArticlePagerAdapter mAdapter;
    private View mLoadingContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only when articles were saved. onSaveInstanceState writes nothing for an empty
        // list, so such a state falls back to the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ARTICLES)) {
            mRessort = savedInstanceState.getParcelable(STATE_RESSORT);
            ArrayList<Article> articles = savedInstanceState.getParcelableArrayList(STATE_ARTICLES);
            mArticles = articles != null ? articles : new ArrayList<Article>();
            mArticlePosition = savedInstanceState.getInt(STATE_POSITION);
        } else {
            readIntent(getActivity().getIntent());
        }
        // Written on every create, also after a restore, so the article pages compare against the
        // position actually shown.
        CustomApplication.getInstance().getStateInArticlePagerFragment().setArticlePosition(mArticlePosition);

        // Paired with the unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    private void readIntent(Intent intent) {
        // The single-article branches below reset this to 0, and setRessort may replace it with
        // the position of the named article.
        mArticlePosition = intent.getIntExtra(EXTRA_POSITION, 0);
        mForceDownload = intent.getBooleanExtra(EXTRA_FORCE_DOWNLOAD, false);
        mArticleNodeId = intent.getStringExtra(EXTRA_ARTICLE_NODE_ID);

        // The extras are tested in this order and the first match wins. An intent with both
        // EXTRA_ARTICLE and EXTRA_RESSORT shows only the single article.
        if (intent.hasExtra(EXTRA_ARTICLE)) {
            Article article = intent.getParcelableExtra(EXTRA_ARTICLE);
            if (article != null) {
                mArticles.add(article);
            }
            mArticlePosition = 0;
        } else if (!TextUtils.isEmpty(intent.getStringExtra(EXTRA_ARTICLE_URL))) {
            // The page fetches the article itself, as it has no local copy yet.
            String url = intent.getStringExtra(EXTRA_ARTICLE_URL);
            Article article = new Article().setArticleURL(url);
            // A url ending in ".json" gets no node id. Any other url gets the id that
            // nodeIdFromUrlString takes from it.
            if (!url.endsWith(".json")) {
                article.setArticleNodeId(MiscUtils.nodeIdFromUrlString(url));
            }
            mArticles.add(article);
            mArticlePosition = 0;
        } else if (intent.hasExtra(EXTRA_RESSORT)) {
            setRessort(intent.getParcelableExtra(EXTRA_RESSORT));
        } else if (intent.hasExtra(EXTRA_LOCAL_RESSORT_PATH)) {
            setRessort(readLocalRessort(intent.getStringExtra(EXTRA_LOCAL_RESSORT_PATH)));
        } else if (!TextUtils.isEmpty(intent.getStringExtra(EXTRA_RESSORT_PATH))) {
            // The list stays empty until the fetch returns, and the loading view shows meanwhile.
            fetchRessort(intent.getStringExtra(EXTRA_RESSORT_PATH));
        } else if (!TextUtils.isEmpty(mArticleNodeId)) {
            Article article = new Article();
            article.setArticleNodeId(mArticleNodeId);
            mArticles.add(article);
            mArticlePosition = 0;
        } else {
            Log.e(TAG, "No article and no ressort in the intent");
        }
    }

    /**
     * Takes the ressort's articles and finds the start position: the article with the node id
     * when one was given (it may also come as the article's URL), else EXTRA_POSITION.
     */
    private void setRessort(Ressort ressort) {
        mRessort = ressort;
        // A fresh list rather than the ressort's own, so mArticles and the ressort grow
        // separately. loadNextPageIfNeeded appends to both.
        mArticles = new ArrayList<>();
        if (ressort == null) {
            return;
        }
        mArticles.addAll(ressort.getArticles());

        if (!TextUtils.isEmpty(mArticleNodeId)) {
            // The node id may also come as a url, so both the raw value and the id taken from it
            // are matched. The first match wins.
            String nodeIdFromUrl = MiscUtils.nodeIdFromUrlString(mArticleNodeId);
            for (int i = 0; i < mArticles.size(); i++) {
                String nodeId = mArticles.get(i).getArticleNodeId();
                if (!TextUtils.isEmpty(nodeId)
                        && (nodeId.equals(mArticleNodeId) || nodeId.equals(nodeIdFromUrl))) {
                    mArticlePosition = i;
                    break;
                }
            }
        }
        // An EXTRA_POSITION outside the list falls back to 0. For example, 7 with 5 articles, or
        // any negative value.
        if (mArticlePosition < 0 || mArticlePosition >= mArticles.size()) {
            mArticlePosition = 0;
        }
    }

    /**
     * Reads a ressort written to the cache as JSON; null when it cannot be read.
     */
    private Ressort readLocalRessort(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }
        try {
            File file = new File(localPath);
            // Any read or parse error yields null, which setRessort turns into an empty list.
            String json = FileUtils.getInstance(getActivity()).read(file).asString();
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return new Gson().fromJson(json, Ressort.class);
        } catch (Exception e) {
            Log.w(TAG, "Could not read ressort " + localPath, e);
            return null;
        }
    }

    private void fetchRessort(final String ressortPath) {
        new RessortFetcherTask(getActivity(), new RessortFetcherTask.Callback() {
            @Override
            public void oneFetched(Ressort ressort) {
                FragmentActivity activity = getActivity();
                // The fetch may end after the fragment is detached; the result is then dropped.
                if (activity == null) {
                    return;
                }
                if (ressort == null) {
                    showLoading(false);
                    ((DialogActionBarActivity) activity).openAlertDialog(R.string.title_info,
                            R.string.downloadFailed, R.string.message_ressort,
                            NetworkUtils.getInstance(activity).isOnline() ? R.string.empty : R.string.device_is_offline);
                    return;
                }
                if (TextUtils.isEmpty(ressort.getRessortPath())) {
                    // The ressort keeps the path it was fetched from when the response names none.
                    ressort.setRessortPath(ressortPath);
                }
                // Recorded so that syncWithArticleState can hand the path to the ressort screen.
                CustomApplication.getInstance().getStateInArticlePagerFragment().addPathOfLoadedRessort(ressortPath);
                setRessort(ressort);
                // setRessort may have moved the position, so the shared state is written again.
                CustomApplication.getInstance().getStateInArticlePagerFragment().setArticlePosition(mArticlePosition);
                // The result may arrive before onCreateView; in that case onCreateView picks up
                // the list itself.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                    mPager.setCurrentItem(mArticlePosition, false);
                }
                showLoading(mArticles.isEmpty());
            }

            @Override
            public void allFetched(List<Ressort> ressorts) {
            }
        }, mForceDownload).execute(ressortPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View root = inflater.inflate(R.layout.view_pager, container, false);

        mLoadingContainer = root.findViewById(R.id.loadingContainer);
        if (mLoadingContainer instanceof ViewGroup) {
            ((ViewGroup) mLoadingContainer).addView(
                    inflater.inflate(R.layout.progress_container, (ViewGroup) mLoadingContainer, false));
        }

        mPager = (CustomViewPager) root.findViewById(R.id.pager);
        mAdapter = new ArticlePagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        // setCurrentItem is skipped while the list is empty, for example while a ressort is still
        // being fetched.
        if (!mArticles.isEmpty()) {
            mPager.setCurrentItem(mArticlePosition, false);
        }
        showLoading(mArticles.isEmpty());
        return root;
    }

    private void showLoading(boolean show) {
        if (mLoadingContainer != null) {
            mLoadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called by the subclass's page change listener for the page now on screen.
     */
    protected void onPageSelected(int position) {
        mArticlePosition = position;
        CustomApplication.getInstance().getStateInArticlePagerFragment().setArticlePosition(position);
        // The page at this position loads its ads and logs its view.
        EventBus.getDefault().post(new OnArticlePagerPageChangedEvent(position));

        if (position >= 0 && position < mArticles.size()) {
            trackArticle(mArticles.get(position));
        }
        // Runs on every page change. The mLoadingNextPage guard keeps fetches from running in
        // parallel.
        loadNextPageIfNeeded(position);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The menu shows the favourite state of the page on screen.
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Hook for the subclass to set up each page fragment it creates.
     */
    protected void onGetItem(ArticleFragment sub) {
    }

    /**
     * An article page has loaded its article: it replaces the entry in the list, so the menu
     * actions work on the loaded article, and its view is tracked when it is on screen.
     */
    @Override
    public void updateArticleData(Article article) {
        try {
            // An article without a node id cannot be matched. The flag is still reset in finally.
            if (article == null || TextUtils.isEmpty(article.getArticleNodeId())) {
                return;
            }
            for (int i = 0; i < mArticles.size(); i++) {
                if (article.getArticleNodeId().equals(mArticles.get(i).getArticleNodeId())) {
                    mArticles.set(i, article);
                    // Only the page on screen is tracked. A page loaded off screen is tracked
                    // later, when onPageSelected shows it.
                    if (mPager != null && i == mPager.getCurrentItem()) {
                        trackArticle(article);
                    }
                    break;
                }
            }
        } finally {
            // The article pages send their data one at a time.
            ArticleFragment.mIsArticleDataUpdating.set(false);
        }
    }

    /**
     * Tracks the view of a loaded article; info articles are not tracked.
     */
    private void trackArticle(Article article) {
        FragmentActivity activity = getActivity();
        // An article with no local path is not loaded yet; updateArticleData tracks it once it is.
        if (activity == null || article == null || TextUtils.isEmpty(article.getLocalPath())
                || article.isInfoArticle()) {
            return;
        }
        // The share url is preferred as the object name, with the node id as fallback.
        String objectName = TextUtils.isEmpty(article.getShareUrl())
                ? article.getArticleNodeId() : article.getShareUrl();
        String headline = article.getFirstHeadline();
        TrackingUtils.getTracker(activity).trackView(getString(R.string.tracking_view_article),
                objectName, headline == null ? "" : headline);
    }

    /**
     * Fetches the ressort's next page when the second to last article is reached.
     */
    private void loadNextPageIfNeeded(int position) {
        // With 20 articles, reaching position 18 or 19 starts the fetch; earlier positions do not.
        if (mRessort == null || mLoadingNextPage || position < mArticles.size() - 2
                || getActivity() == null) {
            return;
        }
        final String nextPath = mRessort.getNextResultURL();
        if (TextUtils.isEmpty(nextPath)) {
            return;
        }
        // Set before the task starts, so further page changes start no second fetch. It is cleared
        // when the task returns, also on failure.
        mLoadingNextPage = true;
        new RessortFetcherTask(getActivity(), new RessortFetcherTask.Callback() {
            @Override
            public void oneFetched(Ressort page) {
                mLoadingNextPage = false;
                // A failed page keeps the old next url, so the next page change tries again.
                if (page == null || getActivity() == null || mRessort == null) {
                    return;
                }
                mRessort.addArticles(page.getArticles());
                mRessort.setNextResultURL(page.getNextResultURL());
                // Appended at the end, so the existing positions stay valid.
                mArticles.addAll(page.getArticles());
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                CustomApplication application = CustomApplication.getInstance();
                application.getStateInArticlePagerFragment().addPathOfLoadedRessort(nextPath);
                // The ressort list takes over the longer ressort when it resumes.
                application.setRessort(mRessort);
            }

            @Override
            public void allFetched(List<Ressort> ressorts) {
            }
        }, false).execute(nextPath);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!mArticles.isEmpty()) {
            outState.putParcelable(STATE_RESSORT, mRessort);
            outState.putParcelableArrayList(STATE_ARTICLES, new ArrayList<>(mArticles));
            // The pager's current item is the position shown. mArticlePosition is only the
            // fallback before the view exists.
            outState.putInt(STATE_POSITION, mPager != null ? mPager.getCurrentItem() : mArticlePosition);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * FragmentStatePagerAdapter keeps only the saved state of off-screen pages, so a long ressort
     * does not keep every fragment alive.
     */
    private class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The force download applies once, to the page opened first. After that, recreated
            // pages at that position load normally.
            boolean forceDownload = mForceDownload && position == mArticlePosition;
            if (forceDownload) {
                mForceDownload = false;
            }
            ArticleFragment fragment = (ArticleFragment) ArticleFragment.newInstance(
                    mArticles.get(position), position, forceDownload);
            onGetItem(fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // The count grows as next pages are appended; every change to mArticles must be
            // followed by notifyDataSetChanged.
            return mArticles.size();
        }
    }
}
