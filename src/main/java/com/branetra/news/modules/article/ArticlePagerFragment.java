/*
 * Shows articles in the base class's ViewPager and adds a menu with refresh, favourite and share,
 * plus title handling, paywall tracking and reloading when connectivity changes. Page selection
 * and the connectivity receiver both call checkArticle, which sends a track request and may open
 * an offer page. The article is then held in actionOpenArticle until onResume asks the
 * Authenticator whether to keep it or to finish the activity. refresh shows a loading overlay and
 * posts an OnArticleRefreshEvent. resetRefresh hides the overlay and clears the static IS_UPDATING
 * flag; it runs on page scroll state changes and on the event posted when an ArticleFragment
 * reports that its article has loaded.
 */
package com.branetra.news.modules.article;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.prirovan.connector.sdk.model.entity.TrackEntity;
import com.prirovan.connector.sdk.web.TypeCollector;
import com.branetra.auth.Authenticator;
import com.branetra.auth.aschendorff.OfferPageActivity;
import com.branetra.auth.c1.C1Helper;
import com.branetra.auth.c1.C1Master;
import com.branetra.auth.c1.TrackRequest;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.views.RefreshManager;
import com.branetra.news.model.Article;
import com.branetra.news.model.PriroVanRessort;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.events.OnArticleRefreshEvent;
import com.branetra.news.modules.article.events.OnInitGalleryPagerEvent;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.ressort.AvailableRessortsManager;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ArticlePagerFragment extends BaseArticlePagerFragment {

    private static final String TAG = "ArticlePagerFragment";

    /**
     * This request code goes with the share chooser, and onActivityResult matches it to track a
     * share.
     */
    static final int SHARE = 1200;

    /**
     * Set as soon as checkArticle sends a request. The connectivity receiver calls checkArticle
     * only while this is false, whereas page selection calls it every time.
     */
    private boolean tracked = false;
    /**
     * Set by the activity from its intent. When true, setTitle shows the location name instead of
     * the ressort name.
     */
    private boolean isPush = false;
    private MenuItem mMenuItemRefresh;
    /**
     * The article whose offer page was opened. While it is non-null, onResume runs the section
     * check, and both outcomes of that check clear it.
     */
    private Article actionOpenArticle;

    public static Fragment newFragment() {
        return new ArticlePagerFragment();
    }

    public void setIsPush(Boolean isPush) {
        this.isPush = isPush;
    }

    private RefreshManager mRefreshManager;

    /**
     * Being static, the flag is shared by every instance in the process. A refresh in one pager
     * therefore blocks the refresh item in another until resetRefresh runs.
     */
    private static boolean IS_UPDATING = false;

    /**
     * Menu actions load this from the pager's current item. onCreateOptionsMenu fills it only when
     * it is null, and clears it again for non-info articles.
     */
    private Article mCurrentArticle = null;

    private LoadingBroadcastReceiver mNetworkBroadcastReceiver;

    public ArticlePagerFragment() {
        super();

        actionOpenArticle = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // Page selection first reports to the base class's onPageSelected and then runs the
        // paywall check for the newly shown article.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ArticlePagerFragment.this.onPageSelected(position);

                Article article = mArticles.get(position);
                checkArticle(article);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Every scroll state change, including the start of a drag, hides the overlay and
                // clears the update flag.
                resetRefresh();
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Nothing to do here
            }
        });
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before the early return, so its items exist even while no articles
        // are loaded.
        inflater.inflate(R.menu.article_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // if we don't have any articles ignore this call
        if (mArticles == null || mArticles.isEmpty()) {
            return;
        }

        if (mCurrentArticle == null) {
            // Uses the base class's mArticlePosition, not the pager's current item.
            mCurrentArticle = mArticles.get(mArticlePosition);
        }

        if (mCurrentArticle == null) return;

        setTitle();

        mMenuItemRefresh = menu.findItem(R.id.menu_item_refresh);
        // A new RefreshManager is created each time the menu is built, and it is told at once that
        // refreshing is done.
        mRefreshManager = new RefreshManager(getActivity(), mMenuItemRefresh);
        mRefreshManager.onRefreshDone();

        // determine if favourite icon has to be filled out or not
        MenuItem menuItemFavourite = menu.findItem(R.id.menu_item_favourite);
        MenuItem menuItemShare = menu.findItem(R.id.menu_item_share);

        // Info articles get neither a share, a favourite nor a refresh item.
        if (mCurrentArticle.isInfoArticle()) {
            // hide the share button for info articles, too
            menuItemShare.setVisible(false);

            menuItemFavourite.setVisible(false);
            mMenuItemRefresh.setVisible(false);
        } else {
            CachePreferences cachePreferences = CachePreferences.getInstance(getActivity());

            // The favourite state is read again from CachePreferences, keyed by the article's JSON
            // URL. That is why invalidateOptionsMenu after a toggle redraws the icon from the
            // stored state.
            mCurrentArticle.setIsFavourite(cachePreferences.isFavourite(mCurrentArticle
                    .getCompleteURLToJSON()));

            if (menuItemFavourite != null && mCurrentArticle != null) {
                try {
                    menuItemFavourite
                            .setIcon(mCurrentArticle.isFavourite() ? getResources().getDrawable(
                                    R.drawable.ic_action_important_black) : getResources()
                                    .getDrawable(
                                            R.drawable.ic_action_important));
                } catch (NullPointerException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            // Cleared so that the next menu build takes the article at mArticlePosition again; for
            // info articles it is kept.
            mCurrentArticle = null;
        }
    }

    /**
     * For a push the location name is always shown. Otherwise the ressort name replaces only the
     * app name placeholder set by the activity, so a title passed in the intent stays. The cast
     * requires the host to be a DialogActionBarActivity.
     */
    private void setTitle() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ActionBar actionBar = ((DialogActionBarActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                if (isPush) {
                    actionBar.setTitle(mCurrentArticle.getLocationName());
                } else {
                    if (actionBar.getTitle() != null && actionBar.getTitle().equals(getString(R.string.app_name))) {
                        actionBar.setTitle(mCurrentArticle.getFirstRessortName());
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without articles (the ressort is loading or failed) only the activity's home handling
        // applies.
        if (mArticles.isEmpty()) {
            return false;
        }

        // Each action works on the page shown at the moment of the tap.
        mCurrentArticle = mArticles.get(mPager.getCurrentItem());

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.menu_item_refresh:
                // Taps while a refresh is running are consumed without starting another one.
                if (ArticlePagerFragment.IS_UPDATING) {
                    return true;
                }

                NetworkUtils networkUtils = NetworkUtils.getInstance(getActivity());
                if (networkUtils.isOnline()) {
                    // Set before refresh starts; resetRefresh clears it again.
                    ArticlePagerFragment.IS_UPDATING = true;
                    refresh(true);
                } else {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.device_is_offline);
                }

                break;
            case R.id.menu_item_favourite:
                if (TextUtils.isEmpty(mCurrentArticle.getLocalPath())) {
                    // only add or remove an article to favourites if the
                    // current article is valid.
                    break;
                }

                // add or remove a article to favourites
                if (mCurrentArticle.isFavourite()) {
                    removeFromFavourites();
                } else {
                    addToFavourites();
                }

                break;
            case R.id.menu_item_share:
                if (TextUtils.isEmpty(mCurrentArticle.getLocalPath())) {
                    // only share an article if the current article is valid.
                    break;
                }

                shareArticle();

                break;
            default:
                // Items not handled here return false, so the activity's own handling runs.
                return false;
        }

        return true;
    }

    @Override
    protected void onGetItem(ArticleFragment sub) {
        // Every page fragment gets the same callback, so any page finishing its load ends the
        // refresh state.
        sub.setCallback(mCallback);
    }

    private ArticleFragment.Callback mCallback = new ArticleFragment.Callback() {
        @Override
        public void articleLoaded() {
            // Sent through EventBus, so the reset runs in onEventMainThread on the main thread,
            // whatever thread articleLoaded is called on.
            EventBus.getDefault().post(new OnResetRefreshIconEvent());
        }
    };

    /**
     * force is true from the refresh menu item and false from the connectivity receiver. Pending
     * image loads are cancelled after the event is posted.
     */
    private void refresh(boolean force) {
        ((DialogActionBarActivity) getActivity()).showLoadingOverlay();

        final int position = mPager.getCurrentItem();
        mCurrentArticle = mArticles.get(position);
        EventBus.getDefault().post(new OnArticleRefreshEvent(mCurrentArticle, position, force));

        ImageLab.getInstance(getActivity()).cancelAll();
    }

    /**
     * An event type used only inside this class.
     */
    private static class OnResetRefreshIconEvent {
        OnResetRefreshIconEvent() {
        }
    }

    private void removeFromFavourites() {
        CachePreferences cachePreferences = CachePreferences.getInstance(getActivity());

        // The removal result is negated: a successful removal clears the flag, and a failed one
        // leaves the article marked.
        mCurrentArticle.setIsFavourite(
                !cachePreferences.removeFavouritesMark(getActivity(), mCurrentArticle.getCompleteURLToJSON()));

        getActivity().invalidateOptionsMenu();
    }

    private void addToFavourites() {
        CachePreferences cachePreferences = CachePreferences.getInstance(getActivity());

        // Here the mark result is used directly as the favourite flag.
        mCurrentArticle.setIsFavourite(
                cachePreferences.markAsFavourite(getActivity(), mCurrentArticle.getCompleteURLToJSON()));

        TrackingUtils.getTracker(getActivity()).trackEvent(R.string.tracking_event_category_article,
                R.string.tracking_event_action_menu_article, R.string.tracking_event_label_favourite);

        // Rebuilding the menu redraws the favourite icon from the stored state.
        getActivity().invalidateOptionsMenu();
    }

    @SuppressWarnings("deprecation")
    public void shareArticle() {
        String title = mCurrentArticle.getFirstHeadline();
        try {
            // The headline is URL-decoded for the subject, so "A+B" becomes "A B"; if decoding
            // throws, the raw headline is kept.
            title = URLDecoder.decode(title, "UTF-8");
        } catch (@SuppressWarnings("UnusedCatchParameter") UnsupportedEncodingException me) {
            // this is ok, we work with plain text and we know, that UTF-8
            // exists (thus do nothing)
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        share.putExtra(Intent.EXTRA_TEXT, mCurrentArticle.getShareUrl());

        // The share URL is stored in ArticleFragment's static field before the chooser opens.
        ArticleFragment.ARTICLE_PUBLIC_URL = mCurrentArticle.getShareUrl();

        startActivityForResult(Intent.createChooser(share, getString(R.string.shareTitle)),
                ArticlePagerFragment.SHARE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A share is tracked whenever the chooser returns with this request code, whatever the
        // result code.
        if (requestCode == ArticlePagerFragment.SHARE) {
            TrackingUtils.getTracker(getActivity()).trackEvent(R.string.tracking_event_category_article,
                    R.string.tracking_event_action_menu_article, R.string.tracking_event_label_share);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(OnResetRefreshIconEvent event) {
        resetRefresh();
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(OnInitGalleryPagerEvent event) {
        // Only the page currently shown sets up its sub-pager; events whose id is another page
        // index are ignored.
        if (event.getId() == (mPager.getCurrentItem())) {
            mPager.initSubPager(event.getLeft(), event.getTop(), event.getRight(), event.getBottom());
        }
    }

    private void resetRefresh() {
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

        ArticlePagerFragment.IS_UPDATING = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new receiver is registered on every resume, and onPause unregisters it.
        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
        getActivity().registerReceiver(mNetworkBroadcastReceiver,
                new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // Returning from the offer page: if allowed, the article becomes the current one; if not,
        // the activity finishes.
        if (actionOpenArticle != null) {
            Authenticator.OnAuthenticationFinishedDoNotOpenOfferPage callback = new Authenticator.OnAuthenticationFinishedDoNotOpenOfferPage() {

                @Override
                public void onAllowed(Context context) {
                    mCurrentArticle = actionOpenArticle;
                    actionOpenArticle = null;
                }

                @Override
                public void onNotAllowed() {
                    getActivity().finish();
                    actionOpenArticle = null;
                }
            };

            Article article = actionOpenArticle;
            // actionOpenArticle is set only by checkArticle, which returns early when mRessort is
            // null.
            Authenticator.getInstance(getActivity()).checkSection(-1, callback, article.getArticleNodeId(), mRessort.getRessortPath(), article.getPaywallProperty());
        }
    }

    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {

        @Override
        protected boolean condition() {
            // Besides answering the condition, this sends the paywall check for the shown article
            // if none has been sent yet.
            if (mPager != null && mArticles != null && !mArticles.isEmpty()) {
                Article article = mArticles.get(mPager.getCurrentItem());

                if (!tracked && article != null) {
                    checkArticle(article);
                }

                // Reloads a missing or not yet loaded article, unless a refresh is running.
                return !IS_UPDATING && (article == null || TextUtils.isEmpty(article.getLocalPath()));
            }

            return false;
        }

        @Override
        protected void loadContent() {
            // Reloads without force, unlike the menu's refresh.
            refresh(false);
        }

    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume.
        getActivity().unregisterReceiver(mNetworkBroadcastReceiver);

        ImageLab.getInstance(getActivity()).cancelAll();

        super.onPause();
    }

    @SuppressWarnings("unused")
    private void checkArticle(final Article article) {

        // The whole check is skipped unless the c1_enabled resource flag is true.
        if (!getResources().getBoolean(R.bool.c1_enabled)) return;

        if (mRessort == null) {
            return;
        }

        // The channel comes from the ressort registered under the current path. If the ressort,
        // its json or the channel is missing, the article doc type string is used as the channel
        // instead.
        Ressort r = AvailableRessortsManager.getInstance().getRessort(mRessort.getRessortPath());
        PriroVanRessort c1json = r != null ? r.getC1json() : null;
        final String channel = c1json != null ? c1json.getChannel() : null;

        final String paywallProperty = article.getPaywallProperty();

        final C1Master c1 = C1Master.getInstance(getActivity());
        final String docTypeArticle = getString(R.string.c1_doc_type_article);
        final String docType = c1.getDocType(docTypeArticle, paywallProperty);
        String entitlement = c1.getEntitlement(c1json, paywallProperty);

        TrackRequest.Builder builder = TrackRequest.builder()
                .channel(TextUtils.isEmpty(channel) ? docTypeArticle : channel)
                .entitlement(entitlement)
                .docType(docType)
                .contentId(article.getArticleNodeId());

        // The teaser text is added as kicker only when it is non-empty.
        if (!TextUtils.isEmpty(article.getTeaserText()))
            builder.kicker(article.getTeaserText());

        // Set before the asynchronous track call, so the receiver will not repeat it even if
        // tracking fails.
        tracked = true;
        c1.track(builder.build(), new C1Helper.TrackingCallback() {

            @Override
            public void callback(TypeCollector<TrackEntity> result) {
                com.branetra.news.utils.log.Log.e(TAG, "c1.track(" + docType + "): " + result);

                // An offer page is opened only when the result carries an entity with a non-empty
                // template id.
                if (result != null) {
                    TrackEntity entity = result.getType();
                    if (entity != null && !TextUtils.isEmpty(entity.getTemplateId())) {
                        c1.createOfferPageUrl(result, new C1Master.CreateOfferPageURLCallback() {

                            @Override
                            public void callback(final String url) {
                                com.branetra.news.utils.log.Log.e(TAG, "GOT TEMPLATE URL: " + url);

                                // The activity may be gone by the time this callback runs; then no
                                // page opens and actionOpenArticle stays unset.
                                FragmentActivity act = getActivity();
                                if (act != null) {
                                    OfferPageActivity.open(act, url);

                                    // remember for use in onResume()
                                    actionOpenArticle = article;
                                }
                            }

                        });
                    }
                }
            }
        });
    }

    @Override
    protected String getName() {
        return TAG;
    }

}
