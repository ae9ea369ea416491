/*
 * Shows one news article inside a pager: the fragment fills its header views from an Article,
 * renders the body in a template web view and adds a gallery or leading image, extra media,
 * recommendations and two ad slots. When the article JSON has no local copy, or a download is
 * forced, it queues an ArticleFetcherJob keyed by the pager position and waits for the
 * OnArticleFetchedEvent on the EventBus; the event replaces the Article and runs updateContent.
 * The web view's "Article" JavaScript interface calls jsonLoaded, which then adds the media list,
 * recommendations and the parent fragment's tracking update. Static flags are shared by every
 * instance: mIsUpdating keeps the connectivity receiver from starting a second fetch, and
 * mIsArticleDataUpdating limits updateArticleData to one call while it is set. Ads and the IVW
 * event fire only for the page whose position matches the pager's current article position.
 */
package com.branetra.news.modules.article;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.c1.C1Helper;
import com.branetra.auth.evolver.EvolverHelper;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.CustomWebChromeClient;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.model.MediaItem;
import com.branetra.news.model.PlistaRecommendation;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.Video;
import com.branetra.news.modules.article.events.OnArticlePagerPageChangedEvent;
import com.branetra.news.modules.article.events.OnArticleRefreshEvent;
import com.branetra.news.modules.article.events.OnInitGalleryPagerEvent;
import com.branetra.news.modules.article.events.OnToggleTrackingDialogEvent;
import com.branetra.news.modules.article.media.gallery.ImagePagerFragment;
import com.branetra.news.modules.article.media.list.MediaListFragment;
import com.branetra.news.modules.article.media.video.VideoActivity;
import com.branetra.news.modules.article.plista.PlistaFragment;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.modules.ressort.AvailableRessortsManager;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.ads.AdManager;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.ArticleFetcherTask;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.ivw.IVWManager;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.plus.PlusContent;
import com.branetra.news.utils.text.Filter;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every instance of this fragment registers itself on the default EventBus from onCreate until
 * onDestroy, so each one sees every posted event and filters by its own mPosition.
 */
public class ArticleFragment extends WebFragment {

    private static final String TAG = "ArticleFragment";

    public static final String ARG_POSITION = "ARG_POSITION";
    public static final String ARG_ARTICLE = "ARG_ARTICLE";
    public static final String ARG_FORCE_DOWNLOAD = "ARG_FORCE_DOWNLOAD";
    public static final String ARG_REC = "ARG_REC";
    /**
     * Static, so it is shared by all article pages: it is true while content is being set up or
     * fetched, and the connectivity receiver's condition refuses to refresh while it is set;
     * newInstance, updateContent, onCreate and refresh all write it.
     */
    public static AtomicBoolean mIsUpdating = new AtomicBoolean(false);
    /**
     * Static and shared; set to true just before the parent's updateArticleData is called in
     * jsonLoaded, and while it stays true no page calls updateArticleData again.
     */
    public static AtomicBoolean mIsArticleDataUpdating = new AtomicBoolean(false);

    public static String ARTICLE_PUBLIC_URL = null;

    private static final Pattern ANCHOR_PATTERN = Pattern.compile("</?[aA][^>]*?>");
    /**
     * Finds a slash, five to nine digits and a hyphen in a URL path; for the path
     * "/sport/1234567-some-title" group 1 is "1234567", which shouldOverrideUriLoading uses as the
     * article node id.
     */
    private static final Pattern NODE_ID_PATTERN = Pattern.compile("/(\\d{5,9})-");

    private View mView;
    private View mLoadingView;
    private ScrollView mScrollView;
    private JobManager mJobManager;
    /**
     * Pager position given in the arguments; it is the id of fetch jobs and the key that every
     * position-based event is matched against.
     */
    private int mPosition;
    /**
     * Set once the leading image has loaded and reset by each updateContent, so jsonLoaded does
     * not start a second load of an image that is already shown.
     */
    private boolean mImageLoaded;
    private boolean mForceDownload;
    /**
     * Stays 0 until the first refresh; it is part of the media list fragment's tag, so a refresh
     * gives a new tag and a fresh MediaListFragment instead of reusing the old one.
     */
    private long lastUpdateTimeStamp;
    /**
     * True once content has been handed to updateContent; updateContent reads the previous value
     * to tell a first display, which loads ads and logs IVW, from a repeated one, and logIVWEvent
     * only logs when it is true.
     */
    private AtomicBoolean mArticleLoaded = new AtomicBoolean(false);
    private AtomicBoolean mTracked = new AtomicBoolean(false);
    private Article mArticle;
    /**
     * Recommendations returned by the last PlistaFragment run; they are handed to the next
     * PlistaFragment.newInstance so a rebuilt list can start from them.
     */
    private ArrayList<PlistaRecommendation> mRecommendations;
    /**
     * Reference to article fetching broadcast receiver.
     */
    private LoadingBroadcastReceiver mNetworkBroadcastReceiver;
    /**
     * #########
     * UI-Elements
     * #########
     */
    /**
     * TextViews
     */
    private TextView mFirstTitle;
    private TextView mSecondTitle;
    private TextView mPublicDate;
    private TextView mTeaserText;
    private TextView mAuthor;
    /**
     * Special
     */
    private View mImageSeparator;
    private LinearLayout mContentVideoContainer;
    private FrameLayout mLoadingLayout;
    private FrameLayout mGalleryContainer;
    private TableRow mGallerySeparator;
    private FrameLayout topAdContainer;
    private FrameLayout bottomAdContainer;
    private RelativeLayout mDateLine;
    private TableRow mRecommendationsRow;
    private TableRow mLeadingImageRow;
    private TableRow mMoreContentRow;
    private ProgressBar mWebViewSpinner;
    private ProgressBar mPlistaSpinner;

    /**
     * Optional listener; its articleLoaded is called for every matching fetch event, including
     * ones that bring no article.
     */
    private Callback mCallback;

    /**
     * Random id made when a new gallery pager fragment is created; it is only read back by the web
     * interface through getGalleryFragmentId.
     */
    private long mGalleryFragmentId;

    /**
     * Packs the article, pager position and force-download flag into the arguments bundle, which
     * onCreate reads back, so they survive the fragment being recreated.
     */
    public static Fragment newInstance(Article article, int position, boolean forceDownload) {
        // Just remember the data
        Fragment fragment = new ArticleFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_ARTICLE, article);
        bundle.putInt(ARG_POSITION, position);
        bundle.putBoolean(ARG_FORCE_DOWNLOAD, forceDownload);

        fragment.setArguments(bundle);
        // Resets the static flag for all pages, so a page being created is never blocked by a
        // stale update from another page.
        mIsUpdating.set(false);
        return fragment;
    }

    public static CharSequence generateCaptionText(String copyrightString, String captionString) {
        CharSequence copyrightText;
        if (TextUtils.isEmpty(copyrightString)) {
            if (TextUtils.isEmpty(captionString)) {
                return "";
            }
            return Html.fromHtml(captionString);
        }
        // The break tag puts the source on its own line once the HTML is parsed by Html.fromHtml.
        copyrightString = "<br />Quelle: " + copyrightString;
        if (TextUtils.isEmpty(captionString)) {
            Spanned spanned = Html.fromHtml(copyrightString);
            copyrightText = spanned.subSequence(0, spanned.length());
            SpannableString ss = new SpannableString(copyrightText);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }
        String articleText = captionString + copyrightString;
        Spanned htmlTextWithoutCopyright = Html.fromHtml(captionString);
        Spanned htmlText = Html.fromHtml(articleText);
        copyrightText = htmlText;
        SpannedString theStringWithoutCopyright = new SpannedString(htmlTextWithoutCopyright);
        SpannedString theString = new SpannedString(copyrightText);
        // The character two before the end of the caption-only text is checked; with a
        // caption-only length of 10, index 8 is checked, and if it is a newline the result becomes
        // characters 0 to 7, a space and everything from index 10 on.
        int length = theStringWithoutCopyright.length();
        try {
            if (length > 2) {
                length -= 2;
                if (theString.charAt(length) == '\n') {
                    String stringForSpan;
                    int end = theString.length();
                    // Joining through toString turns the result into a plain String, so any bold,
                    // italic or link spans parsed from the caption are dropped in this branch.
                    stringForSpan = theString.subSequence(0, length).toString() + " " + theString.subSequence(length + 2, end).toString();
                    copyrightText = stringForSpan;
                } else {
                    copyrightText = htmlText.subSequence(0, htmlText.length());
                }
            } else {
                copyrightText = htmlText.subSequence(0, htmlText.length());
            }
        } catch (Exception e) {
            copyrightText = htmlText.subSequence(0, htmlText.length());
        }

        SpannableString ss = new SpannableString(copyrightText);
        // The gray span starts at the caption-only length minus 1, so with a 10-character caption
        // the color starts at index 9 and runs to the end.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), htmlTextWithoutCopyright.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    public static CharSequence generateAschendorffCaptionText(String copyrightString, String captionString) {
        CharSequence copyrightText;
        if (TextUtils.isEmpty(copyrightString)) {
            if (TextUtils.isEmpty(captionString)) {
                return "";
            }
            return Html.fromHtml(captionString);
        }
        copyrightString = " Foto: " + copyrightString;
        if (TextUtils.isEmpty(captionString)) {
            Spanned spanned = Html.fromHtml(copyrightString);
            copyrightText = spanned.subSequence(0, spanned.length());
            SpannableString ss = new SpannableString(copyrightText);
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#A29E99")), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }
        String articleText = captionString + copyrightString;
        Spanned htmlTextWithoutCopyright = Html.fromHtml(captionString);
        Spanned htmlText = Html.fromHtml(articleText);
        copyrightText = htmlText;
        SpannedString theStringWithoutCopyright = new SpannedString(htmlTextWithoutCopyright);
        SpannedString theString = new SpannedString(copyrightText);
        int length = theStringWithoutCopyright.length();
        try {
            if (length > 2) {
                length -= 2;
                if (theString.charAt(length) == '\n') {
                    String stringForSpan;
                    int end = theString.length();
                    stringForSpan = theString.subSequence(0, length).toString() + " " + theString.subSequence(length + 2, end).toString();
                    copyrightText = stringForSpan;
                } else {
                    copyrightText = htmlText.subSequence(0, htmlText.length());
                }
            } else {
                copyrightText = htmlText.subSequence(0, htmlText.length());
            }
        } catch (Exception e) {
            copyrightText = htmlText.subSequence(0, htmlText.length());
        }

        SpannableString ss = new SpannableString(copyrightText);
        // Unlike generateCaptionText, the span covers the text from index 0, so caption and source
        // share one color.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#A29E99")), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Fills the "more content" row with a MediaListFragment listing every gallery except the first
     * plus every video; the row's height is computed here because the TableLayout needs a fixed
     * height, and the lists and height are handed over through mMediaItemCallback.
     */
    private void addMediaContent(FragmentManager fm) {
        // The tag joins lastUpdateTimeStamp and node id, so the same fragment is reused until a
        // refresh sets a new timestamp.
        MediaListFragment mediaListFragment = (MediaListFragment) fm.findFragmentByTag("media" + lastUpdateTimeStamp + mArticle.getArticleNodeId());
        List<Gallery> galleries = new ArrayList<>();
        int height = 0;
        if (mArticle.hasGalleries()) {
            ArrayList<Gallery> allGalleries = mArticle.getGalleries();
            // Index 0 is skipped because loadFirstGallery already shows the first gallery in the
            // gallery container.
            galleries = new ArrayList<>(allGalleries.subList(1, allGalleries.size()));
        }
        List<Video> videos = mArticle.getVideos();

        if (mediaListFragment == null) {
            mediaListFragment = (MediaListFragment) MediaListFragment.newInstance();
        }

        // ##
        // TableView needs height params ...
        // ##
        // item-height and padding per item + height of all lines, also for a reused fragment
        double heightOfElement = getResources().getDimension(R.dimen.article_list_item_height) * (double) (galleries.size() + videos.size())
                + (double) (galleries.size() + videos.size()) * getResources().getDimension(R.dimen.article_list_item_padding)
                + getResources().getDimension(R.dimen.article_list_all_lines_height);
        // Item count times item height plus item count times padding plus the lines height; with 2
        // galleries and 1 video, an 80 px item, 8 px padding and 4 px of lines this is 240 + 24 +
        // 4 = 268 px.
        height = (int) heightOfElement;
        // ##

        mMediaItemCallback.galleries = galleries;
        mMediaItemCallback.videos = videos;
        mMediaItemCallback.height = height;

        // Add MediaListFragment
        mediaListFragment.setCallback(mMediaItemCallback);
        if (mediaListFragment.getView() != null) {
            // A fragment kept from before (e.g. restored after a rotation) already shows its list,
            // which takes the height only this way.
            mediaListFragment.updateListHeight(height);
        }
        // commit throws IllegalStateException once the activity has saved its state; that and any
        // other failure is only logged, leaving the row without the list.
        try {
            fm.beginTransaction().replace(R.id.galleries, mediaListFragment, "media" + lastUpdateTimeStamp + mArticle.getArticleNodeId()).commit();
        } catch (Exception e) {
            Log.w(TAG, "Adding more galleries failed", e);
        }

        // The row is only made visible and sized when there is at least one item; with no items it
        // keeps whatever visibility it had.
        if ((galleries.size() + videos.size()) > 0) {
            mMoreContentRow.setVisibility(View.VISIBLE);
            mMoreContentRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, height));
        }

    }
    /**
     * Article fragment
     * Called when the fragment is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the arguments, registers on the EventBus and decides whether the article must be
        // downloaded; the fetch is queued with the pager position as its id, which is how
        // onEventMainThread(OnArticleFetchedEvent) recognizes the answer.
        super.onCreate(savedInstanceState);

        mJobManager = CustomApplication.getInstance().getJobManager();
        mArticle = getArguments().getParcelable(ARG_ARTICLE);
        mPosition = getArguments().getInt(ARG_POSITION);
        mForceDownload = getArguments().getBoolean(ARG_FORCE_DOWNLOAD);

        // The JSON File
        mLocalPathToJSON = mArticle.getLocalPath();

        // Registered here, before the fetch is queued, so its OnArticleFetchedEvent can't be missed,
        // and unregistered in onDestroy; events such as OnArticleFetchedEvent can arrive before
        // onCreateView, and updateContent then returns early because getActivity or the views are
        // not ready only through its own checks.
        EventBus.getDefault().register(this);

        // An article without a local JSON path, or one opened with force download, is fetched in
        // the background at MID priority and the activity is marked not loaded until the fetch
        // event arrives.
        if (TextUtils.isEmpty(mLocalPathToJSON) || mForceDownload) {
            mJobManager.addJobInBackground(new ArticleFetcherJob(mArticle.getArticleJsonURL(), Priority.MID, mPosition, getActivity()));
            mActivityLoaded = false;
        } else {
            // For an article already on disk mArticleLoaded is set here, so the first
            // updateContent sees alreadyLoaded as true and loads no ads and logs no IVW; for the
            // current page onResume does both instead.
            mActivityLoaded = true;
            mIsUpdating.set(true);
            mArticleLoaded.set(true);
        }

        mLoadingFailed = false;
        if (mArticle.hasNoImage()) {
            onImagesLoaded();
        }

        handleTemplateState();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Inflates the layout, puts a white loading overlay over the content, loads the article
     * template into the web view and binds all views; content is only filled right away when
     * online, or when offline with a local copy of the article.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        mView = inflater.inflate(R.layout.fragment_article, container, false);

        mScrollView = (ScrollView) mView.findViewById(R.id.scrollView);
        mWebView = (CustomWebView) mView.findViewById(R.id.webview);

        mRecommendationsRow = (TableRow) mView.findViewById(R.id.recommendationsRow);
        mRecommendationsRow.setVisibility(View.VISIBLE);

        // prepare the loading view
        mLoadingLayout = (FrameLayout) mView.findViewById(R.id.loadingContainer);
        // The progress layout covers the article until hideLoadingView fades it out.
        mLoadingView = inflater.inflate(R.layout.progress_container, container, false);
        mLoadingView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mLoadingLayout.addView(mLoadingView);

        initWebView();
        // The template URL comes from a string resource; the article data reaches it through the
        // "Article" JavaScript interface added in initWebView.
        mWebView.loadUrl(getString(R.string.article_template));

        // Article content
        mFirstTitle = (TextView) mView.findViewById(R.id.title);
        mSecondTitle = (TextView) mView.findViewById(R.id.subTitle);
        mPublicDate = (TextView) mView.findViewById(R.id.publicDate);
        mTeaserText = (TextView) mView.findViewById(R.id.teaserText);
        mTeaserText.setMovementMethod(LinkMovementMethod.getInstance());

        // Gallery
        mGalleryContainer = (FrameLayout) mView.findViewById(R.id.galleryContainer);
        // Author
        mDateLine = (RelativeLayout) mView.findViewById(R.id.date);
        mAuthor = (TextView) mView.findViewById(R.id.author);

        //Leading image row
        mLeadingImageRow = (TableRow) mView.findViewById(R.id.leadingImage);
        mGallerySeparator = (TableRow) mView.findViewById(R.id.pictureSeparator);
        mImageSeparator = mView.findViewById(R.id.image_separator);

        mMoreContentRow = (TableRow) mView.findViewById(R.id.moreContent);
        // Contentvideocontainer
        mContentVideoContainer = (LinearLayout) mView.findViewById(R.id.contentVideoContainer);

        mWebViewSpinner = (ProgressBar) mView.findViewById(R.id.webViewSpinner);
        mPlistaSpinner = (ProgressBar) mView.findViewById(R.id.plistaSpinner);

        topAdContainer = (FrameLayout) mView.findViewById(R.id.ad_banner_top);
        bottomAdContainer = (FrameLayout) mView.findViewById(R.id.ad_banner_bottom);

        // Offline without a local file there is nothing to show yet, so the loading view stays
        // until a fetch or the connectivity receiver brings the content.
        if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
            if (mArticle != null && !TextUtils.isEmpty(mArticle.getLocalPath())) {
                updateContent();
            }
        } else {
            updateContent();
        }

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * To update the content received from the server
     */
    private void updateContent() {
        // Fills headline, subtitle, author, date, teaser and images, reloads the web view and sets
        // up the two ad slots; alreadyLoaded is captured before mArticleLoaded is set, so only the
        // first call after creation or a refresh counts as a first display.
        final boolean alreadyLoaded = mArticleLoaded.get();
        mArticleLoaded.set(true);

        // Without an activity the work cannot be posted to the UI thread; mArticleLoaded has
        // already been set to true at this point.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked on the UI thread because the fetch event can set mLocalPathToJSON
                // between posting and running. Nothing is shown then, so the fetched content still
                // counts as the first.
                if (TextUtils.isEmpty(mLocalPathToJSON)) {
                    mArticleLoaded.set(alreadyLoaded);
                    return;
                }
                hideLoadingView();
                // Set the content
                mFirstTitle.setText(Filter.filterString(mArticle.getFirstHeadline()));
                mFirstTitle.setVisibility(View.VISIBLE);

                CharSequence headline = Filter.filterString(mArticle.getSecondHeadline());
                // Plus articles get a small icon in front of the subtitle, which is why the text
                // is set as a spannable buffer.
                if (PlusContent.isPlus(mArticle)) {
                    headline = PlusContent.prepend(PlusContent.Icon.NORMAL_SMALL, headline);
                }

                mSecondTitle.setText(headline, TextView.BufferType.SPANNABLE);
                mSecondTitle.setVisibility(View.VISIBLE);

                if (!TextUtils.isEmpty(mArticle.getAuthor())) {
                    // The author line has the prefix "Von " and stays hidden when the article has
                    // no author.
                    mAuthor.setText("Von " + Filter.filterString(mArticle.getAuthor()));
                    mAuthor.setVisibility(View.VISIBLE);
                }
                // Hours and minutes, a literal bar between the quotes, then day, month and year;
                // an empty result hides the whole date line.
                String publicDateText = mArticle.getPublicDateWithPattern("HH:mm '|' dd.MM.yyyy");
                if (TextUtils.isEmpty(publicDateText)) {
                    mDateLine.setVisibility(View.GONE);
                } else {
                    mPublicDate.setText(publicDateText);
                    mDateLine.setVisibility(View.VISIBLE);
                }

                String teaserText = mArticle.getTeaserText();

                if (TextUtils.isEmpty(teaserText)) {
                    mTeaserText.setVisibility(View.GONE);
                } else {
                    mTeaserText.setVisibility(View.VISIBLE);

                    // Link spans from the teaser HTML are swapped for ClickableSpans so taps go
                    // through shouldOverrideUriLoading instead of the default browser intent.
                    SpannableStringBuilder stripped = SpannableStringBuilder.valueOf(Html.fromHtml(teaserText.trim()));
                    URLSpan[] urls = stripped.getSpans(0, stripped.length(), URLSpan.class);
                    for (URLSpan span : urls) {
                        int start = stripped.getSpanStart(span);
                        int end = stripped.getSpanEnd(span);
                        int flags = stripped.getSpanFlags(span);
                        final android.net.Uri uri = android.net.Uri.parse(span.getURL());
                        ClickableSpan clickable = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                shouldOverrideUriLoading(uri);
                            }
                        };
                        stripped.setSpan(clickable, start, end, flags);
                        stripped.removeSpan(span);
                    }

                    mTeaserText.setText(stripped);
                    mTeaserText.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.color_primary));

                    // The zoom setting is a string holding a dp value; it is parsed and turned
                    // into pixels for the current display, so "18" on a screen with density 2.0
                    // gives a 36 px text size.
                    Integer currentZoom = Integer.parseInt(GlobalSettings.getInstance(getActivity()).getCurrentZoom());
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    mTeaserText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, currentZoom, displayMetrics));

                }

                mImageLoaded = false;

                // A gallery takes precedence: when galleries exist the leading image row is
                // hidden, because loadFirstGallery puts the leading image into the first gallery.
                if (mArticle.hasGalleries()) {
                    loadFirstGallery();
                    removeLeadingImage();
                } else if (mArticle.hasLeadingImage()) {
                    loadLeadingImage();
                }
                // These two checks hide whichever of gallery and leading image the article does
                // not have, also when an earlier article in this fragment had them.
                if (!mArticle.hasGalleries()) {
                    removeFirstGallery();
                }
                if (!mArticle.hasLeadingImage()) {
                    removeLeadingImage();
                }

                // Reloads the page the web view currently shows, which after onCreateView is the
                // article template.
                mWebView.reload();
                handleTemplateState();
                mIsUpdating.set(false);

                // Ads are loaded and IVW is logged only on a first display of the page the pager
                // currently shows; neighbouring pages built in advance create their ads unloaded
                // and load them later through onResume or the page-change event.
                boolean shouldLoadAds = alreadyLoaded == false && mPosition == CustomApplication.getInstance().getStateInArticlePagerFragment().getArticlePosition();
                final Context context = getContext();

                // ads and ivw
                AdManager adManager = AdManager.getInstance(context);
                String oms = null;
                // The OMS tag comes from the first ressort listed in the article; without ads
                // enabled, ressorts or a non-empty tag, no ad objects are made and topAd and
                // bottomAd keep their earlier values.
                if (adManager.isEnabled() && (mArticle != null && mArticle.getRessorts() != null && !mArticle.getRessorts().isEmpty())) {
                    String ressortId = mArticle.getRessorts().get(0);

                    final Ressort ressort = AvailableRessortsManager.getInstance().getRessort(ressortId);
                    if (ressort != null && ressort.getTags() != null) {
                        oms = ressort.getTags().getOMSTag();
                    }

                    if (!TextUtils.isEmpty(oms)) {
                        // "b2" is the top slot and "b3" the bottom slot; the listeners attach each
                        // ad's view to its container on its first load.
                        topAd = adManager.newAd(context, oms, "b2", AdManager.DEFAULT_VALID_AD_SIZES);
                        bottomAd = adManager.newAd(context, oms, "b3", AdManager.DEFAULT_VALID_AD_SIZES);
                        topAd.setOnLoadListener(onTopAdLoadListener);
                        bottomAd.setOnLoadListener(onBottomAdLoadListener);
                        if (shouldLoadAds) {
                            topAd.load(mArticle.getShareUrl());
                            bottomAd.load(mArticle.getShareUrl());
                        }
                    }
                }

                // The refresh flag comes from the last OnArticleRefreshEvent, so IVW can tell a
                // manual reload from a normal view.
                if (shouldLoadAds) {
                    logIVWEvent(manuallyRefreshed.get());
                }

                // Cleared after each update so a later automatic update is not reported as a
                // manual refresh.
                manuallyRefreshed.set(false);
            }
        });
    }

    private void removeFirstGallery() {
        mGalleryContainer.setVisibility(View.GONE);
        mGallerySeparator.setVisibility(View.GONE);
    }

    /**
     * Shows the first gallery in a new ImagePagerFragment tagged by node id, putting the leading
     * image in front of the gallery's images when the gallery does not already contain it.
     */
    private void loadFirstGallery() {
        // Gallery
        mGalleryContainer.setVisibility(View.VISIBLE);
        mGallerySeparator.setVisibility(View.VISIBLE);
        Gallery gallery = mArticle.getGalleries().get(0);
        if (mArticle.hasLeadingImage() && !gallery.getImages().contains(mArticle.getLeadingImage())) {
            // This changes the gallery object of the article in place, so the leading image is
            // inserted only once for repeated loads of the same Article.
            gallery.addImage(0, mArticle.getLeadingImage());
        }

        FragmentManager fm = getChildFragmentManager();
        // An existing pager under this tag is removed and replaced in one transaction, so the
        // pager always shows the current gallery object.
        Fragment imagePagerFragment = fm.findFragmentByTag("gallery_" + mArticle.getArticleNodeId());
        if (imagePagerFragment == null) {
            // A new id is drawn only when no pager with this tag existed; replacing an existing
            // pager keeps the old id.
            mGalleryFragmentId = new Random().nextLong();

            fm.beginTransaction()
                    .replace(R.id.galleryContainer, ImagePagerFragment.newInstance(gallery, mPosition), "gallery_" + mArticle.getArticleNodeId())
                    .commitAllowingStateLoss();
        } else {
            // commitAllowingStateLoss lets this run even after the activity has saved its state,
            // at the cost of the change being lost if the state is restored.
            fm.beginTransaction()
                    .remove(imagePagerFragment)
                    .replace(R.id.galleryContainer, ImagePagerFragment.newInstance(gallery, mPosition), "gallery_" + mArticle.getArticleNodeId())
                    .commitAllowingStateLoss();
        }

        // The tutorial check runs once the gallery is in place.
        showArticleTutorialIfNeeded();
    }

    private void removeLeadingImage() {
        mLeadingImageRow.setVisibility(View.GONE);
    }

    /**
     * Shows the leading image row and loads the image asynchronously through ImageLab; on success
     * the caption is filled and mImageLoaded set, on error the row is hidden again.
     */
    private void loadLeadingImage() {
        // If no gallery exists but a leading image, use that:
        mLeadingImageRow.setVisibility(View.VISIBLE);
        final ImageView imageView = (ImageView) mLeadingImageRow.findViewById(R.id.image);
        final TextView caption = (TextView) mLeadingImageRow.findViewById(R.id.imageCaption);

        final Image leadingImage = mArticle.getLeadingImage();
        String url = leadingImage.getImageUrl(getActivity());

        if (!TextUtils.isEmpty(url)) {
            // The callbacks run after the load finishes, so the fragment may no longer be
            // attached; onImageLoaded catches the failures this can cause.
            ImageLab.getInstance(getActivity()).load(url).into(imageView, new ImageLab.Callback() {
                @Override
                public void onSuccess() {
                    onImageLoaded(leadingImage, caption, imageView);
                    mImageLoaded = true;
                }

                @Override
                public void onError(Exception e) {
                    mLeadingImageRow.setVisibility(View.GONE);
                    showArticleTutorialIfNeeded();
                }
            });
        } else {
            // With no image URL the row stays visible without an image, and the separator is moved
            // up by 50 px with a 10 px bottom margin to close the gap.
            ViewGroup.MarginLayoutParams params =
                    (ViewGroup.MarginLayoutParams) mImageSeparator.getLayoutParams();
            params.setMargins(0, -50, 0, 10);
            mImageSeparator.setLayoutParams(params);
        }

        // Posted whether or not an image URL exists, carrying this page's position.
        EventBus.getDefault().post(new OnInitGalleryPagerEvent(mPosition));
    }

    /**
     * Fills the caption under the leading image using one of the two caption builders and then
     * checks for the tutorial.
     */
    private void onImageLoaded(Image leadingImage, TextView caption, ImageView imageView) {
        String copyright = leadingImage.getCopyright();
        String captionText = leadingImage.getCaption();

        try {
            Resources resources = getResources();
            // getResources throws IllegalStateException when the fragment is no longer attached;
            // the catch below turns that into a log entry.
            boolean aschendorffGallery = resources != null && resources.getBoolean(R.bool.aschendorff_gallery);

            if (aschendorffGallery) {
                caption.setText(generateAschendorffCaptionText(copyright, captionText));
            } else {
                caption.setText(generateCaptionText(copyright, captionText));
            }

            // Logged right after setText, before any new layout pass, so the height shown is from
            // the last layout.
            Log.e(TAG, "Height Of Caption: " + caption.getHeight());
            showArticleTutorialIfNeeded();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Opens tutorial 0 after a delay of 1500 ms unless TutorialSettings records it as already
     * shown; without an activity nothing happens.
     */
    private void showArticleTutorialIfNeeded() {
        if (getActivity() == null) {
            return;
        }

        // new Handler binds to the calling thread's looper, so the delayed opening runs on that
        // thread.
        if (!TutorialSettings.getInstance(getActivity()).didShowTutorial(0)) {
            MiscUtils.getInstance(getActivity()).openTutorialScreen(
                    0, new Handler(), 1500);
        }
    }

    /**
     * Replaces the article and queues a HIGH priority fetch for it; the fetched content arrives as
     * an OnArticleFetchedEvent and is shown through updateContent.
     */
    void refresh(Article article) {
        this.mArticle = article;

        mTemplateLoaded = true;
        mActivityLoaded = true;

        // Setting the shared flag keeps the connectivity receiver from queuing another fetch while
        // this one runs.
        mIsUpdating.set(true);
        // Cleared so the next updateContent counts as a first display and loads ads and logs IVW
        // again.
        mArticleLoaded.set(false);

        // A new timestamp gives addMediaContent a new tag, so the media list is built afresh.
        lastUpdateTimeStamp = new Date().getTime();

        mJobManager.addJobInBackground(new ArticleFetcherJob(mArticle.getArticleJsonURL(), Priority.HIGH, mPosition, getActivity()));
    }

    private void refresh() {
        refresh(mArticle);
    }

    /**
     * Resumes the web view, registers the connectivity receiver for the time the fragment is
     * resumed and, for the page the pager currently shows, loads both ads and logs a non-refresh
     * IVW event.
     */
    @Override
    public void onResume() {
        super.onResume();

        mWebView.onResume();

        // The broadcast receiver
        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
        // A new receiver is made on each resume because onPause unregisters it and clears the
        // field; every registration here needs that matching unregister.
        getActivity().registerReceiver(mNetworkBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        if (mPosition == CustomApplication.getInstance().getStateInArticlePagerFragment().getArticlePosition()) {
            if (topAd != null) {
                topAd.load(mArticle.getShareUrl());
            }
            if (bottomAd != null) {
                bottomAd.load(mArticle.getShareUrl());
            }
            logIVWEvent(false);
        }
    }

    @Override
    public void onDetach() {
        mTracked.set(false);
        super.onDetach();
    }

    /**
     * Unregisters the receiver registered in onResume; unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, so the two calls must stay
     * paired.
     */
    @Override
    public void onPause() {
        // Unregister the network broadcast receiver
        getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        mNetworkBroadcastReceiver = null;
        super.onPause();
        mWebView.onPause();
    }

    /**
     * Stops event delivery and cancels all pending ImageLab requests so no image callback arrives
     * after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        ImageLab.getInstance(getActivity()).cancelAll();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    /**
     * Adds the "Article" JavaScript bridge backed by articleCallback and a chrome client that
     * hides or shows the scroll view when it asks to hide or show the content view.
     */
    @Override
    public void initWebView() {
        super.initWebView();
        // The page's JavaScript reaches fileName, article data and the open-gallery and open-video
        // actions through this interface.
        mWebView.addJavascriptInterface(new ArticleWebInterface(getActivity(), articleCallback), "Article");

        this.mChromeClient = new CustomWebChromeClient(getActivity(), mContentVideoContainer, new CustomWebChromeClient.Callback() {
            @Override
            public void showContentView() {
                mScrollView.setVisibility(View.VISIBLE);
            }

            @Override
            public void hideContentView() {
                mScrollView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Puts a PlistaFragment into the recommendations row unless there is no activity, the fragment
     * is detached, the article is an info article or there is no connection; the spinner runs
     * until the fragment reports finish or error.
     */
    private void addRecommendations(FragmentManager fm) {
        if (getActivity() == null || isDetached()) {
            return;
        }
        if (mArticle.isInfoArticle()) {
            return;
        }
        if (!MiscUtils.isConnectingToInternet(getActivity())) {
            return;
        }

        mRecommendationsRow.setVisibility(View.VISIBLE);
        mPlistaSpinner.setVisibility(View.VISIBLE);

        // A new PlistaFragment is made on every call and replaces any earlier one under the same
        // node-id tag.
        String tag = "plista" + mArticle.getArticleNodeId();
        PlistaFragment plistaFragment = (PlistaFragment) PlistaFragment.newInstance(mArticle.getArticleNodeId(), mPosition, mRecommendations);
        plistaFragment.setCallback(new PlistaFragment.Callback() {

            @Override
            public void onFinish(int listHeight, List<PlistaRecommendation> recs) {
                mPlistaSpinner.setVisibility(View.GONE);
                // The stored list is replaced, not merged; a null result leaves an empty list.
                mRecommendations = new ArrayList<>();
                if (recs != null) {
                    mRecommendations.addAll(recs);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                mPlistaSpinner.setVisibility(View.GONE);
            }
        });
        // Checked again because the callback setup above may have taken long enough for the
        // fragment to be detached.
        if (getActivity() != null && !isDetached()) {
            fm.beginTransaction().replace(R.id.recommendations, plistaFragment, tag).commit();
        }
    }

    public Article getArticleObject() {
        return mArticle;
    }

    /**
     * Returns the article URL; the web interface asks for it through articleCallback.getFileName.
     */
    public String getFileName() {
        return mArticle.getArticleURL();
    }

    /**
     * Fades the loading overlay out and shows the scroll view; the container is hidden at once,
     * while the overlay itself is set to GONE when the fade ends, or right away before Ice Cream
     * Sandwich.
     */
    protected void hideLoadingView() {
        if (mLoadingView != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // fade out the progress indicator
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // ViewPropertyAnimator only exists from API 14, hence the version check.
                        mLoadingView.animate()
                                .alpha(0f)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        mLoadingView.setVisibility(View.GONE);
                                    }
                                })
                                .start();
                    } else {
                        mLoadingView.setVisibility(View.GONE);
                    }

                    // These run right away on the UI thread, without waiting for the fade to
                    // finish.
                    mLoadingLayout.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * EventBus calls onEventMainThread methods on the main thread; the host activity must be a
     * DialogActionBarActivity or the cast throws ClassCastException.
     */
    public void onEventMainThread(OnToggleTrackingDialogEvent event) {
        if (getActivity() != null) {
            ((DialogActionBarActivity) getActivity()).createSimpleTrackingDialog();
        }
    }

    /**
     * Only the page at the event's position refreshes; the manual flag is stored first so
     * updateContent can report it to IVW.
     */
    public void onEventMainThread(OnArticleRefreshEvent event) {
        if (mPosition == event.getPosition()) {
            manuallyRefreshed.set(event.didRefreshManually());
            refresh();
        }
    }

    /**
     * Handles the end of a fetch: mCallback is told in every matching case, a missing article with
     * no earlier one shows a download-failed dialog when online, a missing article with an earlier
     * one keeps the earlier content, and a new article replaces mArticle and is shown.
     */
    public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
        // The fetch event id is the pager position given to ArticleFetcherJob, so fragments ignore
        // fetches for other pages; the same position in another pager (an article opened from a
        // link) is told apart by the node id.
        if (mPosition != event.getId() || (event.getArticle() != null
                && !event.getArticle().getArticleNodeId().equals(mArticle.getArticleNodeId()))) {
            return;
        }
        if (mCallback != null) {
            mCallback.articleLoaded();
        }
        // Offline, the failure is silent; the connectivity receiver can start a new fetch once the
        // connection returns.
        if (event.getArticle() == null && mArticle == null) {
            if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(
                        R.string.info, R.string.downloadFailed, R.string.message_article, R.string.empty);
            }
            return;
        }
        if (event.getArticle() == null) {
            return;
        }

        hideLoadingView();
        mForceDownload = false;

        mArticle = event.getArticle();
        // The favourite flag is looked up in CachePreferences by the article's complete JSON URL,
        // because the fetched article does not carry it.
        mArticle.setIsFavourite(CachePreferences.getInstance(getActivity()).isFavourite(mArticle.getCompleteURLToJSON()));

        mLocalPathToJSON = mArticle.getLocalPath();
        mActivityLoaded = true;

        handleTemplateState();
        updateContent();
    }

    /**
     * When the pager lands on this page, its existing ads are loaded and a non-refresh IVW event
     * is logged; ads that were never created are skipped.
     */
    public void onEventMainThread(OnArticlePagerPageChangedEvent event) {
        if (event.getPosition() == mPosition) {
            if (topAd != null) {
                topAd.load(mArticle.getShareUrl());
            }
            if (bottomAd != null) {
                bottomAd.load(mArticle.getShareUrl());
            }
            logIVWEvent(false);
        }
    }

    /**
     * Connectivity receiver that re-fetches an article that has no local content yet, unless a
     * fetch or update is already running.
     */
    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {

        @Override
        protected boolean condition() {
            // Returns true only when there is no article or no local JSON path, and the shared
            // update flag is clear.
            return (mArticle == null || TextUtils.isEmpty(mLocalPathToJSON)) && !mIsUpdating.get();
        }

        @Override
        protected void loadContent() {
            // Refreshes with the current article, which queues a HIGH priority fetch.
            ArticleFragment.this.refresh();
        }
    }

    /**
     * Implemented by whoever is set with setCallback; called when a fetch event for this page
     * arrives.
     */
    public static interface Callback {

        void articleLoaded();

    }

    /**
     * The parent fragment must implement this; jsonLoaded casts getParentFragment to it, which
     * throws ClassCastException for any other parent.
     */
    public interface TrackingCallback {

        void updateArticleData(Article article);

    }

    /**
     * Logs an IVW event using the IVW tag of the article's first ressort; it does nothing without
     * a context, before the article is loaded, with no ressorts, with IVW disabled or with an
     * empty tag.
     */
    private void logIVWEvent(boolean refresh) {
        final Context context = getContext();
        ArrayList<String> ressorts = mArticle != null ? mArticle.getRessorts() : null;
        if (context != null && mArticleLoaded.get() && ressorts != null && !ressorts.isEmpty()) {
            IVWManager ivwManager = IVWManager.getInstance(context);
            if (ivwManager.isIVWEnabled()) {
                String ivw = null;
                final Ressort ressort = AvailableRessortsManager.getInstance().getRessort(ressorts.get(0));
                if (ressort != null && ressort.getTags() != null) {
                    ivw = ressort.getTags().getIVWTag();
                }

                if (!TextUtils.isEmpty(ivw)) {
                    ivwManager.logIVWEvent(refresh, ivw);
                }
            }
        }
    }

    /**
     * Set by updateContent when an OMS tag exists; onResume and the page-change event load them
     * only when they are not null.
     */
    private AdManager.Ad topAd;
    private AdManager.Ad bottomAd;
    /**
     * On the ad's first load its view replaces whatever the top container held and is centered
     * with equal top and bottom margins.
     */
    private final AdManager.OnLoadListener onTopAdLoadListener = new AdManager.OnLoadListener() {
        @Override
        public void onLoad(AdManager.Ad ad) {
            if (ad.isFirstLoad()) {
                topAdContainer.removeAllViews();
                topAdContainer.addView(ad.getAdView());

                // centers the ad in parent
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                // getResources throws when the fragment is not added, so the margin falls back to
                // 0 then.
                int margin = isAdded() ? getResources().getDimensionPixelSize(R.dimen.default_size) : 0;
                adParams.bottomMargin = margin;
                adParams.topMargin = margin;
                ad.getAdView().setLayoutParams(adParams);
            }
        }
    };

    /**
     * Same as the top listener but for the bottom container; the margins are written into the same
     * LayoutParams object after it has been set on the view.
     */
    private final AdManager.OnLoadListener onBottomAdLoadListener = new AdManager.OnLoadListener() {
        @Override
        public void onLoad(AdManager.Ad ad) {
            if (ad.isFirstLoad()) {
                bottomAdContainer.removeAllViews();
                bottomAdContainer.addView(ad.getAdView());

                // centers the ad in parent
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                ad.getAdView().setLayoutParams(adParams);

                int margin = isAdded() ? getResources().getDimensionPixelSize(R.dimen.default_size) : 0;
                adParams.bottomMargin = margin;
                adParams.topMargin = margin;
            }
        }
    };

    /**
     * Bridge between the web view's JavaScript interface and this fragment: most methods forward
     * to the fragment, jsonLoaded finishes the page once the template has the article JSON, and
     * the open methods check access through Authenticator before starting an activity.
     */
    private ArticleWebInterface.Callback articleCallback = new ArticleWebInterface.Callback() {

        @Override
        public void loadUrl(String url) {
            ArticleFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean templateLoaded) {
            ArticleFragment.this.setTemplateLoaded(templateLoaded);
        }

        @Override
        public void handleTemplateState() {
            ArticleFragment.this.handleTemplateState();
        }

        @Override
        public String getFileName() {
            return ArticleFragment.this.getFileName();
        }

        @Override
        public Article getArticleObject() {
            return ArticleFragment.this.getArticleObject();
        }

        @Override
        public void jsonLoaded() {
            // The interface is called from a non-UI thread, so the work is posted to the UI
            // thread.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the fragment may have been detached between posting
                    // and running.
                    if (getActivity() == null) return;

                    // Offline with no local copy there is no article to finish, so nothing else
                    // happens.
                    if (TextUtils.isEmpty(mArticle.getLocalPath()) && !NetworkUtils.getInstance(getActivity()).isOnline()) {
                        return;
                    }
                    // No image work is needed when the leading image is already shown or a gallery
                    // is used; otherwise the leading image is loaded or its row hidden.
                    if (mImageLoaded || mArticle.hasGalleries()) {
                        // Done
                    } else if (mArticle.hasLeadingImage()) {
                        loadLeadingImage();
                    } else if (!mArticle.hasLeadingImage()) {
                        removeLeadingImage();
                    }

                    mWebViewSpinner.setVisibility(View.GONE);

                    FragmentManager fm = getChildFragmentManager();
                    // The media list is only added when the showMediaContent boolean resource is
                    // set.
                    if (getResources().getBoolean(R.bool.showMediaContent)) {
                        addMediaContent(fm);
                    }

                    // Recommendations need at least one of the two plista keys in the string
                    // resources.
                    boolean plistaConfigured = !TextUtils.isEmpty(getString(R.string.plistaApiKey)) || !TextUtils.isEmpty(getString(R.string.plista_publickey));
                    if (plistaConfigured) {
                        addRecommendations(fm);
                    }

                    // The shared flag lets only one call through until it is cleared; info
                    // articles never trigger it.
                    if (!mArticle.isInfoArticle() && !mIsArticleDataUpdating.get()) {
                        mIsArticleDataUpdating.set(true);

                        ((TrackingCallback) getParentFragment()).updateArticleData(mArticle);
                    }

                }
            });
        }

        /**
         * Get Method
         * @return the Gallery fragment id
         */
        @Override
        public long getGalleryFragmentId() {
            return mGalleryFragmentId;
        }

        // Opens a gallery by node id in fullscreen after Authenticator allows the section; for
        // node id "123" the file opened is "gallery_123.json", and a refusal does nothing.
        @Override
        public void openGalleryWithNodeId(final String nodeId, final String paywallProperty) {
            Authenticator.getInstance(getActivity()).checkSection(-2, new Authenticator.OnAuthenticationFinished() {

                @Override
                public void onAllowed(Context context) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        // The activity is looked up again because authentication completes later
                        // and the fragment may be gone by then.
                        FullscreenGalleryActivity.openGalleryUrl(activity, "gallery_" + nodeId + ".json");
                    }
                }

                @Override
                public void onNotAllowed() {
                }
            }, nodeId, null, paywallProperty);
        }

        // Opens a video only for a non-empty id and when VideoActivity.brightcoveEnabled returns
        // true, again after an Authenticator check; a refusal does nothing.
        @Override
        public void openVideoWithNodeId(final String videoId) {
            FragmentActivity activity = getActivity();
            if (!TextUtils.isEmpty(videoId) && VideoActivity.brightcoveEnabled(activity)) {
                Authenticator.getInstance(activity).checkSection(-2, new Authenticator.OnAuthenticationFinished() {
                    @Override
                    public void onAllowed(Context context) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            VideoActivity.openVideo(activity, videoId);
                        }
                    }

                    @Override
                    public void onNotAllowed() {
                    }
                }, videoId, null, null);
            }
        }
    };

    /**
     * Set by OnArticleRefreshEvent, read when updateContent logs IVW and cleared at the end of
     * each updateContent run.
     */
    private final AtomicBoolean manuallyRefreshed = new AtomicBoolean(false);

    /**
     * One shared instance whose lists and height addMediaContent overwrites before handing it to
     * the media list fragment.
     */
    private MediaItemCallback mMediaItemCallback = new MediaItemCallback();

    private class MediaItemCallback implements MediaListFragment.MediaItemCallback {
        private List<Gallery> galleries;
        private List<Video> videos;
        private int height;

        @Override
        public List<Gallery> getGalleries() {
            return galleries;
        }

        @Override
        public List<Video> getVideos() {
            return videos;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public void onSelected(final MediaItem mediaItem) {
            // A gallery opens fullscreen after an access check with its own node id and paywall
            // property; a video goes through articleCallback.openVideoWithNodeId so both paths use
            // the same checks; other items are ignored.
            if (mediaItem == null) {
                return;
            }
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            // The instanceof check also guards the cast.
            if (mediaItem.isTypeOf(MediaItem.GALLERY) && mediaItem instanceof Gallery) {
                final Gallery gallery = (Gallery) mediaItem;
                Authenticator.getInstance(activity).checkSection(-2, new Authenticator.OnAuthenticationFinished() {

                    @Override
                    public void onAllowed(Context context) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            FullscreenGalleryActivity.openGallery(activity, gallery);
                        }
                    }

                    @Override
                    public void onNotAllowed() {
                    }

                }, gallery.getGalleryNodeId(), null, gallery.getPaywallProperty());

            } else if (mediaItem instanceof Video) {
                // Reuses the web interface path, so a video from the list gets the same id and
                // access checks as one opened from the page.
                articleCallback.openVideoWithNodeId(((Video) mediaItem).getVideoId());
            }
        }
    }

    /**
     * Node ids whose article fetch is still running, so repeated taps on the same link do not
     * start a second fetch; an id is removed when its fetch reports back.
     */
    private final Set<String> checking = new HashSet<>();

    /**
     * Starts an ACTION_VIEW intent; when no app can handle the URL the exception is swallowed and
     * nothing opens.
     */
    private void actuallyOpenAsUrl(Context context, android.net.Uri url) {
        Intent i = new Intent(Intent.ACTION_VIEW, url);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) { }
    }

    /**
     * Opens a URL outside the app; links to hosts other than the domain in the check or its
     * subdomains open directly, while those hosts get a signed login URL first.
     */
    private void openAsUrl(final Context context, final android.net.Uri url) {
        String host = url.getHost();
        // A null host, as in a URL without an authority, also goes straight to the system.
        if (host == null || !(host.equals("regional-news.example") || host.endsWith(".regional-news.example"))) {
            // skip the rest
            actuallyOpenAsUrl(context, url);
            return;
        }
        // The tracking id from C1Helper is needed to sign the URL; both steps are asynchronous, so
        // the activity is checked again in each callback.
        C1Helper.getInstance(context).getTrackingId(new C1Helper.TrackingIdCallback() {
            @Override
            public void callback(String trackingId) {
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                new EvolverHelper(activity, trackingId).signUrlForLogin(url.toString(), new EvolverHelper.SignedLoginUrlCallback() {
                    @Override
                    public void callback(String signedUrl) {
                        final FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // An empty signed URL falls through to opening the original URL unsigned.
                        if (!TextUtils.isEmpty(signedUrl)) {
                            android.net.Uri authenticatedUrl = android.net.Uri.parse(signedUrl);
                            if (authenticatedUrl != null) {
                                actuallyOpenAsUrl(activity, authenticatedUrl);
                                return;
                            }
                        }

                        actuallyOpenAsUrl(activity, url);
                    }
                });
            }
        });
    }

    /**
     * Open the uri externally.
     *
     * @param uri The uri
     * @return Whether the uri was opened, or not
     */
    @Override
    public boolean shouldOverrideUriLoading(android.net.Uri uri) {
        // Handles http and https links from the teaser and the web view: with the c1_enabled
        // resource off every such link opens outside, otherwise a path with a node id is fetched
        // as an article and opened in the app, and anything else opens outside; it returns true
        // for every http link.
        String scheme = uri.getScheme();
        // Non-http schemes such as mailto, and relative URIs (getScheme returns null), go to the
        // base handling.
        if (scheme == null || !scheme.startsWith("http")) {
            return super.shouldOverrideUriLoading(uri);
        }

        // May be null if the fragment is detached; it is passed on unchecked to openAsUrl and the
        // fetch task.
        final FragmentActivity activity = getActivity();

        // At first check, if C1 is enabled
        if (!getResources().getBoolean(R.bool.c1_enabled)) {
            openAsUrl(activity, uri);
            return true;
        }

        // otherwise try to open the article inside the app
        // only supports /ressort/ID- or /ressort2/ressort/ID-
        final Matcher matcher = NODE_ID_PATTERN.matcher(uri.getPath());
        // A path such as "/sport/1234567-title" yields node id "1234567"; a path without this
        // shape, such as "/impressum", opens outside the app.
        if (!matcher.find()) {
            openAsUrl(activity, uri);
            return true;
        }

        final String nodeId = matcher.group(1);
        // A fetch for this id is already running, so the tap is consumed without starting another.
        if (checking.contains(nodeId)) {
            return true;
        }
        checking.add(nodeId);
        // oneFetched opens the article in a new pager when it was found and falls back to the URL
        // otherwise; allFetched is not used for a single file.
        ArticleFetcherTask afTask = new ArticleFetcherTask(activity, new ArticleFetcherTask.Callback() {

            @Override
            public void allFetched(List<Article> articles) { }

            @Override
            public void oneFetched(Article article) {
                // Removed first so the link can be tapped again even when the activity is gone.
                checking.remove(nodeId);

                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (article != null) {
                    ArticlePagerActivity.openArticle(activity, article, false);
                } else {
                    openAsUrl(activity, uri);
                }
            }
        });
        // The task fetches a single file named after the node id, so id "1234567" requests
        // "article_1234567.json".
        afTask.execute(new String[] {"article_" + nodeId + ".json" });
        return true;
    }
}
