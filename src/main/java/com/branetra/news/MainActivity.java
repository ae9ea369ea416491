/*
 * Hosts the navigation drawer and the swappable start-page fragment, and routes every drawer
 * choice to another screen or to a fetched article. A selection first empties the fragment back
 * stack, then goes through Authenticator.checkSection; only onAllowed reaches onSelectionAllowed,
 * which starts an activity, replaces the start fragment, opens the gastro ressort or queues an
 * article job. Article jobs run on the application's JobManager, and their results come back
 * through onEventMainThread, filtered by ID. The current section lives in mSection, is saved
 * across recreation, and steers titles, back handling and the menu key. A push URL from the launch
 * or a new intent is kept in shouldOpenPushedArticle and pushedArticleUrl until openPushedArticle
 * consumes it.
 */
package com.branetra.news;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.download.DownloadsActivity;
import com.branetra.news.modules.epaper.ExternalEpaper;
import com.branetra.news.modules.favourites.FavouritesActivity;
import com.branetra.news.modules.font.FontActivity;
import com.branetra.news.modules.media.MediaCenterActivity;
import com.branetra.news.modules.navigation.NavigationDrawerFragment;
import com.branetra.news.modules.push.GCMActivity;
import com.branetra.news.modules.push.GCMIntentService;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.modules.ressort.flip.RessortActivity;
import com.branetra.news.modules.ressort.list.RessortListActivity;
import com.branetra.news.modules.search.SearchActivity;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.start.event.OnChangeToListEvent;
import com.branetra.news.modules.start.event.OnNextTopTeaserSelectedEvent;
import com.branetra.news.modules.start.event.OnPreviousTopTeaserSelectedEvent;
import com.branetra.news.modules.start.flip.StartFlipFragment;
import com.branetra.news.modules.start.list.StartListFragment;
import com.branetra.news.modules.start.scroll.StartScrollFragment;
import com.branetra.news.modules.tracking.NewscloudTracker;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.modules.weather.WeatherActivity;
import com.branetra.news.modules.webview.AboServiceActivity;
import com.branetra.news.modules.webview.HelpActivity;
import com.branetra.news.services.DeletionService;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.ArticleFetcherTask;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherTask;
import com.branetra.news.utils.debug.ViewServer;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.List;

public class MainActivity extends DialogActionBarActivity implements
        NavigationDrawerFragment.NavigationDrawerCallbacks,
        NavigationItems {

    // =========================================================================
    // Constants
    // =========================================================================
    public static final int ID = -2;
    /**
     * Intent extra key under which the gastro branch passes the fetched Ressort to
     * RessortActivity.
     */
    public static final String ARG_RESSORT = "ARG_RESSORT";
    public static final String ARG_RESSORT_PATH = "ARG_RESSORT_PATH";
    /**
     * Intent extra key for the action bar title handed to RessortActivity alongside ARG_RESSORT.
     */
    public static final String ARG_ACTIONBAR_TITLE = "ARG_ACTIONBAR_TITLE";

    public static final int MAX_AGE_BEFORE_AUTO_REFRESH_IN_MINUTES = 15;

    /**
     * Bundle key for mSection, written in onSaveInstanceState and read back in onCreate before the
     * drawer is set up.
     */
    private static final String STATE_SECTION = "STATE_SECTION";
    private static final String TAG = "MainActivity";

    // =========================================================================
    // Fields
    // =========================================================================

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title.
     */
    private CharSequence mTitle;

    /**
     * Set in onCreateOptionsMenu, so it stays null until the menu exists; onPause checks for that.
     */
    private MenuItem mSearchItem;

    /**
     * Cached settings, used to remember which breaking news title was opened last.
     */
    private GlobalSettings mSettings;

    /**
     * Resource strings read once in onCreate and passed as the url argument of openArticle for the
     * about, AGB, privacy and imprint drawer entries; mInfoHelp is loaded but HELP opens
     * HelpActivity instead.
     */
    private String infoAbout;
    private String mInfoAGB;
    private String mInfoDataPrivacy;
    private String mInfoImpress;
    private String mInfoHelp;

    /**
     * Shows the header logo instead of a text title; onCreateOptionsMenu calls it whenever the
     * drawer is closed.
     */
    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setLogo(R.drawable.header_logo);
            actionBar.setDisplayUseLogoEnabled(true);
        }
    }

    /**
     * mSection must be restored before mNavigationDrawerFragment.setUp, because setUp receives it
     * as the section to show.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must be assigned before any openArticle call, since that method queues its job here.
        mJobManager = CustomApplication.getInstance().getJobManager();

        mTitle = getTitle();
        // Looked up from the inflated layout and used right away in setUp, so activity_main must
        // contain the navigation_drawer fragment.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Only the pending-push flag survives recreation; pushedArticleUrl is not saved, and
        // openPushedArticle needs both to act.
        if (savedInstanceState != null) {
            mSection = savedInstanceState.getInt(STATE_SECTION);
            shouldOpenPushedArticle = savedInstanceState.getBoolean("shouldOpenPushedArticle");
        }

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout),
                mSection);

        mSettings = GlobalSettings.getInstance(this);
        infoAbout = getString(R.string.infoAbout);
        mInfoAGB = getString(R.string.infoAGB);
        mInfoDataPrivacy = getString(R.string.infoDataPrivacy);
        mInfoImpress = getString(R.string.infoImpressum);
        mInfoHelp = getString(R.string.infoHelp);

        // Registered here and removed again in onDestroy, so the ViewServer holds this window only
        // while the activity lives.
        ViewServer.get(this).addWindow(this);

        // Runs on every creation, including recreation after a configuration change.
        GCMIntentService.startActionActivateDefaultChannels(this);

        // Set up the deletion service.
        DeletionService.setServiceAlarm(this, true);

        // The launch intent is read only on a fresh start; on recreation the same intent is still
        // returned by getIntent, and reading it again would queue the same push article a second
        // time.
        if (savedInstanceState == null) {
            String urlFromIntent = getIntent().getStringExtra("EXTRA_ARTICLE_URL");
            if (!TextUtils.isEmpty(urlFromIntent)) {
                shouldOpenPushedArticle = true;
                pushedArticleUrl = urlFromIntent;
            }
        }
    }

    /**
     * A new intent replaces any pending push URL rather than queueing a second one; an intent
     * without the extra leaves the pending state as it was.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String urlFromIntent = intent.getStringExtra("EXTRA_ARTICLE_URL");
        if (!TextUtils.isEmpty(urlFromIntent)) {
            shouldOpenPushedArticle = true;
            pushedArticleUrl = urlFromIntent;
            // Reset the start page timestamp so it gets reloaded.
            ((CustomApplication) getApplication()).mStartPageLastUpdated = 0;
        }
    }

    // =========================================================================
    // Navigation
    // =========================================================================

    public boolean shouldOpenPushedArticle = false;
    /**
     * Pending push target, set together with shouldOpenPushedArticle and cleared by
     * openPushedArticle.
     */
    public String pushedArticleUrl = null;

    /**
     * Opens the pushed article at most once: the URL is turned into a node id, handed to
     * ArticleFetcherTask, and both flag and URL are then cleared, so a second call does nothing
     * until a new intent arrives.
     */
    public void openPushedArticle() {
        if (shouldOpenPushedArticle && pushedArticleUrl != null) {
            ArticleFetcherTask.openArticle(
                    this, MiscUtils.nodeIdFromUrlString(pushedArticleUrl), true);
            shouldOpenPushedArticle = false;
            pushedArticleUrl = null;
        }
    }

    /**
     * Last drawer position chosen, recorded before the authentication check runs.
     */
    private int mPosition;

    /**
     * Each selection rebuilds mCallback around this position; onNotAllowed passes the same
     * callback to AuthActivity so the selection can go on once access is granted, and SECTION_ABO
     * later reuses it for the subscription screen.
     */
    @Override
    public void onNavigationDrawerItemSelected(final int position) {

        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The whole back stack is popped synchronously so the new section always starts from an
        // empty stack, even when several entries were pushed.
        while (fragmentManager.getBackStackEntryCount() > 0)
            fragmentManager.popBackStackImmediate();

        mPosition = position;
        mCallback = new Authenticator.OnAuthenticationFinished() {
            @Override public void onAllowed(Context context) {
                onSelectionAllowed(position, fragmentManager);
            }

            @Override public void onNotAllowed() {
                AuthActivity.openUniversalScreen(MainActivity.this, position, this);
            }
        };

        // When ExternalEpaper.open returns true, the e-paper was opened externally and the
        // authentication check is skipped; when it returns false the selection continues into
        // checkSection like any other.
        if (position == SECTION_E_PAPER) {
            if (ExternalEpaper.open(this)) {
                return;
            }
        }

        // checkSection answers through mCallback; the three trailing nulls mean no node id or
        // extra data goes with a drawer selection.
        Authenticator.getInstance(this).checkSection(position, mCallback, null, null, null);

    }

    /**
     * Both return and break end the method, as nothing follows the switch; positions without a
     * case, such as SECTION_E_PAPER or SECTION_LIST, do nothing here.
     */
    private void onSelectionAllowed(int position, FragmentManager fragmentManager) {
        Fragment fragment = null;

        switch (position) {
            case SECTION_WEATHER:
                startActivity(new Intent(this, WeatherActivity.class));
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.weather);
                return;

            case SECTION_REPORTER:
                startActivity(new Intent(this, ReporterActivity.class));
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.reporter);
                return;

            // The start fragment is picked in order: list when isStartListEnabled, otherwise
            // scroll when the start_scroll_available resource is true, otherwise flip. For
            // example, list disabled and scroll available gives StartScrollFragment under the tag
            // "startScroll". A fragment already registered under that tag is reused so its state
            // is kept, and the same tags are looked up by onBackPressed and the flip/list event
            // handlers.
            case SECTION_START:
                try {
                    if (GlobalSettings.getInstance(this).isStartListEnabled()) {
                        fragment = fragmentManager.findFragmentByTag("startList");
                        if (null == fragment) {
                            fragment = StartListFragment.newInstance(position);
                        }
                        fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment, "startList")
                                .commit();
                    } else {
                        boolean substitutingStartFragment = getResources().getBoolean(R.bool.start_scroll_available);
                        if (!substitutingStartFragment) {
                            fragment = fragmentManager.findFragmentByTag("startFlip");
                            if (fragment == null)
                                fragment = StartFlipFragment.newInstance(position);
                            fragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment, "startFlip")
                                    .commit();
                        } else {
                            fragment = fragmentManager.findFragmentByTag("startScroll");
                            if (fragment == null) {
                                fragment = StartScrollFragment.newInstance(position);
                            }
                            fragmentManager.beginTransaction()
                                    .replace(R.id.fragmentContainer, fragment, "startScroll")
                                    .commit();
                        }
                    }
                    return;
                } catch (IllegalStateException e) {
                    Log.e(TAG, "onSectionAllowed (SECTION_START)", e);
                    return;
                }

            case SECTION_CATEGORIES:
                startActivity(new Intent(this, CategoriesActivity.class));
                break;
            case SECTION_FAVOURITES:
                startActivity(new Intent(this, FavouritesActivity.class));
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.favourites);
                return;
            case SECTION_ABO_SERVICE:
                startActivity(new Intent(this, AboServiceActivity.class));
                break;
            // The subscription screen needs a connection, so offline users get an alert instead;
            // mCallback is the one built for this selection.
            case SECTION_ABO:
                if (NetworkUtils.getInstance(this).isOnline()) {
                    AuthActivity.openMyAboScreen(this, mCallback);
                } else {
                    openAlertDialog(R.string.info, R.string.device_is_offline);
                }
                break;
            case SECTION_HELP:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case SECTION_MEDIA:
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.mediaCenter);
                Intent intent = new Intent(this, MediaCenterActivity.class);
                startActivity(intent);
                return;
            case SECTION_OFFLINE:
                startActivity(new Intent(this, DownloadsActivity.class));
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.menuItemDownloads);
                return;
            case SECTION_PUSH:
                startActivity(new Intent(this, GCMActivity.class));
                TrackingUtils.getTracker(MainActivity.this).trackView(R.string.push);
                return;
            // The info pages are fetched as articles; the drawer label is set as the job title, so
            // it becomes the pager's action bar title when the fetched event arrives.
            case SECTION_IMPRESS:
                openArticle(mInfoImpress,
                    getString(R.string.menuItemImpress));
                return;
            case SECTION_ABOUT:
                openArticle(infoAbout,
                    getString(R.string.menuItemAbout));
                return;
            case SECTION_FONT:
                intent = new Intent(this, FontActivity.class);
                startActivity(intent);
                return;
            // With the start list enabled, the gastro ressort opens in RessortListActivity
            // straight from the JSON path; otherwise RessortFetcherTask loads it first and only
            // oneFetched acts on the result.
            case SECTION_GASTRO:
                final String ressortPath = getString(R.string.gastroJSONFile);
                getString(R.string.gastroRessort);
                if (GlobalSettings.getInstance(this).isStartListEnabled()) {
                    RessortListActivity.openRessort(ressortPath)
                        .withActionBarTitle(getString(R.string.gastroHints))
                        .now(this);
                    return;
                } else {
                    RessortFetcherTask rft = new RessortFetcherTask(this,
                            new RessortFetcherTask.Callback() {
                        @Override
                        public void allFetched(List<Ressort> ressorts) {}

                        @Override
                        public void oneFetched(Ressort ressort) {
                            // The fetched Ressort gets its path set before being passed on, so
                            // RessortActivity receives it together with the gastro title.
                            if (ressort != null) {
                                ressort.setRessortPath(ressortPath);
                                Intent intent = new Intent(MainActivity.this, RessortActivity.class);
                                intent.putExtra(ARG_RESSORT, ressort);
                                intent.putExtra(ARG_ACTIONBAR_TITLE, getString(R.string.gastroHints));
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            } else {
                                // A null ressort means the fetch failed; the alert's last line
                                // reads device_is_offline only when there is no connection, and
                                // empty otherwise.
                                NetworkUtils networkUtils = NetworkUtils.getInstance(MainActivity.this);
                                if (networkUtils.isOnline()) {
                                    openAlertDialog(R.string.title_info,
                                                R.string.downloadFailed,
                                                R.string.message_gastro, R.string.empty);
                                } else {
                                    openAlertDialog(R.string.title_info,
                                                R.string.downloadFailed,
                                                R.string.message_gastro, R.string.device_is_offline);
                                }
                            }
                        }
                    }, false);
                    // Runs asynchronously; the method returns before the callback fires.
                    rft.execute(ressortPath);
                    return;
                }
            case SECTION_DATA_PRIVACY:
                openArticle(mInfoDataPrivacy,
                    getString(R.string.menuItemDataPrivacy));
                return;
            case SECTION_AGB:
                openArticle(mInfoAGB,
                    getString(R.string.menuItemAGB));
                return;
        }
    }

    /**
     * Records the section and sets the matching title; sections without a case, such as
     * SECTION_START or SECTION_FAVOURITES, fall to the app name. mSection set here is what
     * onBackPressed, onKeyDown and onSaveInstanceState later read.
     */
    public void onSectionAttached(int section) {
        mSection = section;

        switch (section) {
        case SECTION_WEATHER:
            mTitle = getString(R.string.weather);
            break;
        case SECTION_REPORTER:
            mTitle = getString(R.string.reporter);
            break;
        case SECTION_CATEGORIES:
            mTitle = getString(R.string.menuItemSettings);
            break;
        case SECTION_HELP:
            mTitle = getString(R.string.help);
            break;
        case SECTION_GASTRO:
            mTitle = getString(R.string.gastroHints);
            break;
        case SECTION_E_PAPER:
            mTitle = getString(R.string.menuItemEPaper);
            break;
        case SECTION_MEDIA:
            mTitle = getString(R.string.mediaCenter);
            break;
        case SECTION_OFFLINE:
            mTitle = getString(R.string.menuItemDownloads);
            break;
        case SECTION_ABO:
            mTitle = getString(R.string.my_abo_title);
            break;
        case SECTION_IMPRESS:
            mTitle = getString(R.string.menuItemImpress);
            break;
        case SECTION_DATA_PRIVACY:
            mTitle = getString(R.string.menuItemDataPrivacy);
            break;
        case SECTION_AGB:
            mTitle = getString(R.string.menuItemAGB);
            break;
        case SECTION_ABOUT:
            mTitle = getString(R.string.menuItemAbout);
            break;
        default:
            mTitle = getString(R.string.app_name);
            break;
        }
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(mTitle);
        }
    }

    /**
     * The search view gets SearchActivity's searchable configuration and is shown expanded rather
     * than as an icon. With the drawer closed the logo bar is restored and true is returned; with
     * it open the superclass result is returned. invalidateOptionsMenu in onResume re-runs this.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mSearchItem = menu.findItem(R.id.menu_item_search);

        SearchView searchView = (SearchView) mSearchItem.getActionView();
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(
                        new ComponentName(this, SearchActivity.class)));
        searchView.setIconifiedByDefault(false);

        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tracking and offline checks run only once tutorial 2 has been shown. Without opt-in, the
     * first such resume enables tracking and marks both the dialog and initialization as done.
     * Then either the tracking dialog opens, with the offline check deferred to
     * onAfterTrackingDialog, or the offline check runs after 100 ms, so the two dialogs do not
     * open together.
     */
    @Override
    protected void onResume() {
        super.onResume();

        TutorialSettings tutorialSettings = TutorialSettings.getInstance(this);
        if (tutorialSettings.didShowTutorial(2)) {
            GlobalSettings globalSettings = GlobalSettings.getInstance(this);

            NewscloudTracker tracker = TrackingUtils.getTracker(this);
            if (!getResources().getBoolean(R.bool.trackingOptInEnabled)
                    && !globalSettings.isTrackingInitialized()) {
                // Without opt-in, tracking is activated on first run.
                tracker.toggleTracking(true);
                // Mark the tracking dialog as displayed.
                globalSettings.trackingDialogDisplayed(true);
                globalSettings.setTrackingInitialized(true);
            }

            if (globalSettings.needsToDisplayTrackingDialog()) {
                createAdvancedTrackingDialog();
            } else {
                openOfflineDialogIfOffline(100);
            }

        }
        // Runs on every resume, so onCreateOptionsMenu rebuilds the menu and re-applies the
        // drawer-dependent action bar.
        invalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // On the start section, a flip or scroll fragment in edit mode consumes the back press by
        // leaving edit mode; only when neither does is the default handling run.
        if (mSection == SECTION_START) {
            Fragment flip = getSupportFragmentManager().findFragmentByTag("startFlip");
            if (null != flip) {
                if (flip instanceof StartFlipFragment) {
                    if (((StartFlipFragment) flip).exitEditMode())
                        return;
                }
            }
            Fragment scroll = getSupportFragmentManager().findFragmentByTag("startScroll");
            if (null != scroll) {
                if (scroll instanceof StartScrollFragment) {
                    if (((StartScrollFragment) scroll).exitEditMode())
                        return;
                }
            }
        }
        // After the default back handling, the home button is disabled once the back stack is
        // empty.
        super.onBackPressed();

        // The support fragment manager holds the fragments of this screen.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getSupportActionBar().setHomeButtonEnabled(false);
        }
    }

    /**
     * Toggles the navigation drawer with the menu key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In SECTION_ARTICLE the menu key does not toggle the drawer; in every case the event
        // still goes on to the superclass.
        if (mSection != SECTION_ARTICLE) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                // Show/hide the drawer.
                mNavigationDrawerFragment.toggle();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // pushedArticleUrl is not part of the saved state, only the flag is.
        outState.putInt(STATE_SECTION, mSection);
        outState.putBoolean("shouldOpenPushedArticle", shouldOpenPushedArticle);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        ViewServer.get(this).removeWindow(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Collapses the search action view so the activity does not come back to a still-open
        // search field.
        if (mSearchItem != null) {
            mSearchItem.collapseActionView();
        }
        super.onPause();
    }

    // =========================================================================
    // Breaking news
    // =========================================================================

    public void onNextClicked(View v) {
        // Posts an event instead of touching views, so any subscriber holding the top teasers
        // advances it; onPreviousClicked does the same for the other direction.
        EventBus.getDefault().post(new OnNextTopTeaserSelectedEvent());
    }

    public void onPreviousClicked(View v) {
        EventBus.getDefault().post(new OnPreviousTopTeaserSelectedEvent());
    }


    public void onItemSelected(View view) {
        // Not used.
    }

    /**
     * Reads the article URL and headline from views under the clicked view's root; an empty URL
     * ends here. The authentication check gets the node id taken from the URL, and once allowed
     * the article is opened with the headline as title and recorded as last opened. The teaser and
     * content are hidden right after the check is started, before its result.
     */
    public void onBreakingNewsClicked(View view) {
        View fragmentContainer = view.getRootView();
        final TextView textView = (TextView) fragmentContainer.findViewById(R.id.articleURL);
        final TextView contentText = (TextView) fragmentContainer.findViewById(R.id.breakingNewsText);
        final CharSequence articleUrl = textView.getText();
        if (TextUtils.isEmpty(articleUrl)) {
            return;
        }
        Authenticator.getInstance(MainActivity.this).checkSection(SECTION_ARTICLE,
            new Authenticator.OnAuthenticationFinished() {
                @Override
                public void onAllowed(Context context) {
                    String breakingNewsTitle = contentText.getText().toString();
                    openArticle(articleUrl.toString(), breakingNewsTitle);
                    // the user opens the article, so mark it as read
                    mSettings.setLastOpenedBreakingNews(breakingNewsTitle);
                }

                @Override public void onNotAllowed() {
                    AuthActivity.openUniversalScreen(MainActivity.this, SECTION_ARTICLE, this);
                }
            }, MiscUtils.nodeIdFromUrlString(articleUrl.toString()), null, null);

        fragmentContainer.findViewById(R.id.breakingsNewsTeaser).setVisibility(View.GONE);
        fragmentContainer.findViewById(R.id.breakingNewsContent).setVisibility(View.GONE);

        CustomApplication app = (CustomApplication) getApplication();
        app.mConfigurationChanged.set(true);
    }

    /**
     * Only results of jobs queued by openArticle, which carry ID, are handled; events with any
     * other id are left for other subscribers. A null article shows a download-failed alert whose
     * last line depends on connectivity; otherwise the pager opens with the job's title, or, if
     * none was set, the article's formatted ressort title joined by spaces.
     */
    public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
        if (event.getId() != ID) {
            return;
        }
        if (event.getArticle() == null) {
            if (!NetworkUtils.getInstance(this).isOnline()) {
                openAlertDialog(R.string.title_info,
                        R.string.downloadFailed,
                        R.string.message_article, R.string.device_is_offline);
            } else {
                openAlertDialog(R.string.title_info,
                        R.string.downloadFailed,
                        R.string.message_article, R.string.empty);
            }
        } else {
            Intent intent = new Intent(this, ArticlePagerActivity.class);
            intent.putExtra("EXTRA_ARTICLE", event.getArticle());
            intent.putExtra("EXTRA_ACTIONBAR_TITLE",
                    event.getTitle() == null ?
                        MiscUtils.joiner(" ", event.getArticle().getFormattedRessortTitle(false)) :
                        event.getTitle());
            // Start in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Queues the fetch at MID priority and returns at once; the result arrives as an
     * OnArticleFetchedEvent with this ID, handled in onEventMainThread.
     */
    private void openArticle(String url, String title) {
        ArticleFetcherJob articleFetcherJob = new ArticleFetcherJob(url, Priority.MID, ID, this);
        articleFetcherJob.setTitle(title);
        mJobManager.addJobInBackground(articleFetcherJob);
    }

    // =========================================================================
    // Buttons
    // =========================================================================

    public void onEventMainThread(OnChangeToFlipEvent e) {
        // Swaps the start container to the flip fragment, reusing the instance tagged "startFlip"
        // if one exists; the list handler below does the same with "startList".
        Fragment newFragment = getSupportFragmentManager().findFragmentByTag("startFlip");
        if (newFragment == null) {
            newFragment = StartFlipFragment.newInstance(SECTION_START);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, newFragment, "startFlip").commit();
    }

    public void onEventMainThread(OnChangeToListEvent e) {
        Fragment newFragment = getSupportFragmentManager().findFragmentByTag("startList");
        if (newFragment == null) {
            newFragment = StartListFragment.newInstance(SECTION_START);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, newFragment, "startList").commit();
    }

    // =========================================================================
    // Tracking
    // =========================================================================

    @Override
    protected void onAfterTrackingDialog() {
        // After the tracking dialog closes the offline check waits 1500 ms, compared with 100 ms
        // when onResume skips the dialog.
        super.onAfterTrackingDialog();
        openOfflineDialogIfOffline(1500);
    }

    /**
     * Checks the network after delayMillis ms, so the offline dialog reflects the state once
     * that delay has passed.
     */
    private void openOfflineDialogIfOffline(int delayMillis) {
        // Connectivity is read when the runnable runs, not when it is posted.
        Runnable offlineRunnable = new Runnable() {
            @Override
            public void run() {
                NetworkUtils networkUtils = NetworkUtils.getInstance(MainActivity.this);
                if (!networkUtils.isOnline()) {
                    openOfflineDialog(R.string.device_is_offline_complete, false);
                }
            }
        };
        // The Handler is created on the calling thread's looper; here that is the main thread,
        // which the dialog requires.
        new Handler().postDelayed(offlineRunnable, delayMillis);
    }

    // =========================================================================

    private Authenticator.OnAuthenticationFinished mCallback;
    /**
     * Shared application job queue, assigned in onCreate and used by openArticle.
     */
    private JobManager mJobManager;
    /**
     * The section shown when no state has been saved.
     */
    private int mSection = SECTION_START;

}
