/*
 * Robolectric tests of tracking and ads. NewscloudTracker forwards views and events to a Firebase
 * tracker and a Google Analytics tracker, whose recorded GA hits are read back through private
 * fields. IVW views are read from the logged events of the SZM IOLSession. The tests also check
 * the ad units and sizes that AdManager builds from zone and position, an empty ad row after a
 * failed ad, and the survey invitation layer on the start page. setUp resets singletons, caches
 * and the shown-survey set, then starts the IVW session again, so each test begins from its own
 * settings.
 */
package com.branetra.news;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.model.Article;
import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.article.BaseArticlePagerFragment;
import com.branetra.news.modules.font.FontActivity;
import com.branetra.news.modules.ressort.AvailableRessortsManager;
import com.branetra.news.modules.ressort.flip.RessortActivity;
import com.branetra.news.modules.tracking.NewscloudTracker;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.ads.AdManager;
import com.branetra.news.utils.ivw.IVWManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.path.android.jobqueue.JobManager;

import de.daltalix.android.qdslib.QdsInappFragment;
import de.daltalix.android.qdslib.QdsInappJsInterfaceClass;
import de.daltalix.android.qdslib.QdsInappWrapper;
import de.daltalix.lib.IOLSession;
import de.daltalix.lib.IOLSessionType;
import de.daltalix.lib.IOLViewEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/** Tracking (Google Analytics, Firebase, IVW), the survey invitation and the ads. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

    /**
     * The test's application, cast to the app's own class, which provides the JobManager and the
     * string resources.
     */
    private final CustomApplication mApp = (CustomApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Starts the servers from AppTestSupport that answer the app's data requests in these
        // tests.
        AppTestSupport.startStandIns();
        // the app's singletons outlive a test's application; each test starts from its own
        AppTestSupport.resetStatic(GlobalSettings.class, "instance");
        AppTestSupport.resetStatic(TrackingUtils.class, "tracker");
        AppTestSupport.resetStatic(AdManager.class, "instance");
        AppTestSupport.freshCaches();
        ((Set<?>) staticField(QdsInappWrapper.class, "shownSurveys")).clear();
        AppTestSupport.resetStatic(IVWManager.class, "ourInstance");
        // as the application's start does, with this test's settings
        IVWManager.getInstance(mApp).startIVWSession();
        IOLSession.getSessionForType(IOLSessionType.SZM).sendLoggedEvents();
    }

    @Test
    public void viewsAndEventsReachTheTrackersWhenTrackingIsOn() throws Exception {
        // Tracking is stored as on before any screen is built, so the tracker created later sends
        // hits.
        GlobalSettings.getInstance(mApp).storeTrackingState(true);
        openFavouritesAndEnlargeTheFont();
        ArticleFragment page = readAnArticleAndMarkItAFavourite();
        List<Map<String, String>> hits = gaHits();
        // Four GA hits in order: the favourites view, the font event, the article view and the
        // favourite event. A view carries its name in cd, and an event carries its category, label
        // and value in ec, el and ev.
        assertEquals(hits.toString(), 4, hits.size());
        assertEquals(mApp.getString(R.string.favourites), hits.get(0).get("cd"));
        assertEquals(mApp.getString(R.string.tracking_event_category_article), hits.get(1).get("ec"));
        assertEquals(mApp.getString(R.string.tracking_event_label_inc), hits.get(1).get("el"));
        assertEquals("22", hits.get(1).get("ev"));
        // GA gets the tracker's id and anonymized IPs
        assertEquals(mApp.getString(R.string.ga_tracking_id), hits.get(1).get("tid"));
        assertEquals("1", hits.get(1).get("aip"));
        // the article's view once its page has shown it, then the favourite mark
        assertEquals(mApp.getString(R.string.tracking_view_article) + "/Haushalt", hits.get(2).get("cd"));
        assertEquals(mApp.getString(R.string.tracking_event_label_favourite), hits.get(3).get("el"));
        // the article's ressort gives its IVW view and its top ad
        assertTrue(ivwEvents().toString(), ivwEvents().contains("Appeared standin_ivw_politik"));
        // The top ad view is the first child of the ad_banner_top container, and its unit id ends
        // in the ressort's zone and the position b2.
        PublisherAdView topAd = (PublisherAdView) ((ViewGroup) page.getView().findViewById(R.id.ad_banner_top)).getChildAt(0);
        assertEquals("/0000000/branetra-news/standin_oms_politik/b2", AppTestSupport.fieldOf(topAd, "mAdUnitId"));
    }

    @Test
    public void nothingReachesTheTrackersWhileTrackingIsOff() throws Exception {
        // with opt-in, tracking is off until the reader agrees
        openFavouritesAndEnlargeTheFont();
        readAnArticleAndMarkItAFavourite();
        // Nothing stored tracking as on, so the same steps as the test above leave the GA tracker
        // with no hits at all.
        assertEquals(Collections.emptyList(), gaHits());
    }

    /** The drawer's favourites row behind the gate (a view), then the largest font size (an event). */
    private void openFavouritesAndEnlargeTheFont() {
        // On launch the gate refuses the start section. Its intent is taken from the queue unused,
        // so the next one read is the favourites gate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        AppTestSupport.nextStartedActivity(); // the gate's refusal of the start section
        // Selecting favourites asks the gate again. Allowing it opens the view that becomes the
        // first GA hit.
        main.onNavigationDrawerItemSelected(NavigationItems.SECTION_FAVOURITES);
        AppTestSupport.idle();
        Robolectric.buildActivity(AuthActivity.class, AppTestSupport.nextStartedActivity()).setup().get().onAllowed(main);
        AppTestSupport.idle();
        // A separate FontActivity. Clicking largeContainer sends the font-size event.
        FontActivity font = Robolectric.buildActivity(FontActivity.class).setup().get();
        font.findViewById(R.id.largeContainer).performClick();
    }

    /** The first article of a ressort, the screen the gate opens, shown; then the menu's favourite. */
    private ArticleFragment readAnArticleAndMarkItAFavourite() {
        // Loads the available ressorts' settings, from which the ressort's IVW tag and ad zone are
        // taken.
        AvailableRessortsManager.getInstance().download();
        // The builder starts the gate for the first article of ressort_politik_1.json.
        // ArticleTest.started then picks the pager intent from the queue.
        ArticlePagerActivity.openArticle().fromRessort("ressort_politik_1.json").atPosition(0).now(mApp);
        ArticlePagerActivity article = Robolectric.buildActivity(ArticlePagerActivity.class,
                ArticleTest.started(ArticlePagerActivity.class)).setup().get();
        ArticleFragment page = ArticleTest.loadedPage(article, 0);
        // the page reports its body shown
        ArticleTest.bridge(page).jsonLoaded();
        // the menu acts on the pager's entry, which the page hands its loaded article
        final Fragment pager = article.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                // mArticles is private in BaseArticlePagerFragment, so it is read reflectively.
                // The poll ends once entry 0 has a local path, which shows that the page's loaded
                // article has reached the pager entry the menu acts on.
                Field articles = BaseArticlePagerFragment.class.getDeclaredField("mArticles");
                articles.setAccessible(true);
                return ((List<Article>) articles.get(pager)).get(0).getLocalPath() != null;
            }
        }));
        // The menu click runs only after that wait, so the favourite is set on an entry that
        // already has its local path. idle then lets the favourite event reach the trackers.
        shadowOf(article).clickMenuItem(R.id.menu_item_favourite);
        AppTestSupport.idle();
        return page;
    }

    @Test
    public void theToggleLetsOnlyTheConsentViewThroughWhileOffAndFlipsTheStoredState() throws Exception {
        // setUp stores no tracking state here, so the tracker starts with tracking off.
        NewscloudTracker tracker = TrackingUtils.getTracker(mApp);
        // the settings name both trackers
        List<?> trackers = (List<?>) AppTestSupport.fieldOf(AppTestSupport.fieldOf(tracker, "tracker"), "trackers");
        // Firebase comes first in the list and GA second. gaHits finds GA by its class name, not
        // by its position.
        assertEquals("FirebaseTracker", trackers.get(0).getClass().getSimpleName());
        assertEquals("GATracker", trackers.get(1).getClass().getSimpleName());

        // While tracking is off, the start view and the share event are dropped. Only the
        // tracking_view_tracking view gets through, which gives exactly one hit.
        tracker.trackView(R.string.tracking_view_start);
        tracker.trackEvent(R.string.tracking_event_category_article, R.string.tracking_event_action_menu_article,
                R.string.tracking_event_label_share);
        tracker.trackView(R.string.tracking_view_tracking, 11, mApp.getString(R.string.tracking_view_tracking_off));
        assertEquals(1, gaHits().size());
        assertEquals(mApp.getString(R.string.tracking_view_tracking), gaHits().get(0).get("cd"));

        // toggleTracking without an argument flips the stored state. Off to on makes the next view
        // the second hit, and on to off leaves the count at 2 after a further view.
        tracker.toggleTracking();
        assertTrue(GlobalSettings.getInstance(mApp).isTrackingEnabled());
        tracker.trackView(R.string.tracking_view_start);
        assertEquals(2, gaHits().size());
        tracker.toggleTracking();
        assertFalse(GlobalSettings.getInstance(mApp).isTrackingEnabled());
        tracker.trackView(R.string.tracking_view_start);
        assertEquals(2, gaHits().size());
    }

    @Test
    public void gaSkipsTheAppsOwnPagesAndSendsOthersDecoded() throws Exception {
        NewscloudTracker tracker = TrackingUtils.getTracker(mApp);
        // The boolean form sets tracking on directly instead of flipping it.
        tracker.toggleTracking(true);
        // A full web address given as the value sends no GA hit at all.
        tracker.trackView(R.string.tracking_view_ressort, "https://www.branetra.com/politik/");
        assertEquals(0, gaHits().size());
        // Worked example: %20 decodes to a space, %26 to an ampersand, and the three bars
        // %7C%7C%7C become a slash, so GA receives Politik & Wirtschaft/Land.
        tracker.trackView(R.string.tracking_view_ressort, "Politik%20%26%20Wirtschaft%7C%7C%7CLand");
        assertEquals(1, gaHits().size());
        assertEquals(mApp.getString(R.string.tracking_view_ressort), gaHits().get(0).get("cd"));
        // containsValue searches every parameter of the hit, so the test does not depend on which
        // key carries the decoded text.
        assertTrue(gaHits().get(0).containsValue("Politik & Wirtschaft/Land"));
    }

    @Test
    public void aLonePercentSignOrAnArticleWithoutTitleIsTrackedAsGiven() throws Exception {
        NewscloudTracker tracker = TrackingUtils.getTracker(mApp);
        tracker.toggleTracking(true);
        String article = mApp.getString(R.string.tracking_view_article);
        // a search for a lone percent sign, a headline with one, an article by its address alone
        tracker.trackView(R.string.tracking_view_search, "100%");
        // The form with the view name as a string and a title puts the title after the name,
        // keeping the percent sign in it.
        tracker.trackView(article, "https://news.example/wirtschaft/123456-preise", "Preise steigen um 5%");
        // With only an address and no title, the article view is sent with an empty part after the
        // slash.
        tracker.trackView(R.string.tracking_view_article, "https://news.example/wirtschaft/123456-preise");
        assertEquals(mApp.getString(R.string.tracking_view_search) + "/100%", gaHits().get(0).get("cd"));
        assertEquals(article + "/Preise steigen um 5%", gaHits().get(1).get("cd"));
        assertEquals(article + "/", gaHits().get(2).get("cd"));
    }

    @Test
    public void aRessortLogsItsIvwViewAndItsFirstAdRowGetsUnitIdAndSizes() throws Exception {
        final RecyclerView list = openRessort();
        boolean logged = AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return ivwEvents().contains("Appeared standin_ivw_politik");
            }
        });
        // On failure the message lists the events and the number of rows, so a missing list can be
        // told apart from a missing view event.
        assertTrue(ivwEvents() + " " + (list.getAdapter() == null ? "no list" : list.getAdapter().getItemCount() + " rows"), logged);

        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Row 0 of the ressort list is the first ad row. It counts as ready once the ad
                // view has been added into it.
                RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
                return row != null && ((ViewGroup) row.itemView).getChildCount() > 0;
            }
        }));
        PublisherAdView ad = (PublisherAdView) ((ViewGroup) list.findViewHolderForAdapterPosition(0).itemView).getChildAt(0);
        // The unit id ends in the ressort's zone and the position b1, and the list's ads use the
        // small size set.
        assertEquals("/0000000/branetra-news/standin_oms_politik/b1", AppTestSupport.fieldOf(ad, "mAdUnitId"));
        assertArrayEquals(AdManager.SMALL_VALID_AD_SIZES, (AdSize[]) AppTestSupport.fieldOf(ad, "mAdSizes"));
    }

    @Test
    public void anOptedOutReaderLogsNoIvwViews() throws Exception {
        // Opting out before the ressort opens means its view must never be logged.
        IVWManager.getInstance(mApp).setOptOut(true);
        assertTrue(IVWManager.getInstance(mApp).isOptedOut());
        openRessort();
        // settle gives any view event time to be logged before the list is checked to be empty.
        AppTestSupport.settle();
        assertEquals(Collections.emptyList(), ivwEvents());
        // opting in again starts the session again
        IVWManager.getInstance(mApp).setOptOut(false);
        // After opting in again, this call's event, shown as Refreshed homepage, is the only one
        // logged, because the opted-out ressort logged none.
        IVWManager.getInstance(mApp).logIVWEvent(true, "homepage");
        assertEquals(Collections.singletonList("Refreshed homepage"), ivwEvents());
    }

    @Test
    public void adUnitsFollowZoneAndPositionAndTheFirstLoadIsToldOnceThenRefreshes() throws Exception {
        AdManager manager = AdManager.getInstance(mApp);
        assertTrue(manager.isEnabled());
        // newAd builds the unit id from the zone and the position, so homepage and b2 give a path
        // ending in homepage/b2.
        AdManager.Ad ad = manager.newAd(mApp, "homepage", "b2", AdManager.DEFAULT_VALID_AD_SIZES);
        assertEquals("/0000000/branetra-news/homepage/b2", AppTestSupport.fieldOf(ad.getAdView(), "mAdUnitId"));
        // DEFAULT_VALID_AD_SIZES gives the view 9 sizes.
        assertEquals(9, ((AdSize[]) AppTestSupport.fieldOf(ad.getAdView(), "mAdSizes")).length);

        final List<AdManager.Ad> told = new ArrayList<>();
        AdManager.OnLoadListener listener = new AdManager.OnLoadListener() {
            @Override public void onLoad(AdManager.Ad loaded) {
                told.add(loaded);
            }
        };
        ad.setOnLoadListener(listener);
        // Before any load the ad counts as not loaded.
        assertFalse(ad.isLoaded());
        // a load that arrives is the first one once, then a refresh
        ad.load("http://127.0.0.1:18080/s3/ressorts/ressort_politik_1.json");
        AppTestSupport.idle();
        // After one load the listener has been told exactly once and isFirstLoad is false, so a
        // later load counts as a refresh.
        assertTrue(ad.isLoaded());
        assertEquals(1, told.size());
        assertFalse(ad.isFirstLoad());
    }

    /** The ad service answers every request with an error. */
    @Implements(PublisherAdView.class)
    public static class ShadowFailingAdView extends ShadowViewGroup {
        /**
         * Robolectric injects the PublisherAdView that this shadow belongs to.
         */
        @RealObject
        private PublisherAdView adView;

        /**
         * Replaces loadAd so that no request is sent. The listener is read from the view's private
         * mAdListener field and told of a failure with code 3.
         */
        @Implementation
        public void loadAd(PublisherAdRequest request) throws Exception {
            final AdListener listener = (AdListener) AppTestSupport.fieldOf(adView, "mAdListener");
            // Posting the failure means it arrives on a later turn of the main looper, after
            // loadAd has returned.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    listener.onAdFailedToLoad(3);
                }
            });
        }
    }

    /**
     * The failing shadow is installed only for this test, so the ads in the other tests load
     * normally.
     */
    @Test
    @Config(shadows = ShadowFailingAdView.class)
    public void aFailedAdLeavesItsRowInTheRessortListEmpty() throws Exception {
        final RecyclerView list = openRessort();
        // the articles' rows are there, and the ads have had their answers
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Row 1 being present means the list has been bound past the first ad row.
                return list.findViewHolderForAdapterPosition(1) != null;
            }
        }));
        // settle lets the posted failures reach their listeners before the row is checked.
        AppTestSupport.settle();
        // After the failure, the ad row at position 0 holds no child view.
        assertEquals(0, ((ViewGroup) list.findViewHolderForAdapterPosition(0).itemView).getChildCount());
    }

    @Test
    public void theStartPageLogsIvwShowsItsAdAndItsSurveyInvitationParticipatesOutsideOrCloses() throws Exception {
        // Synchronized because the HTTP server's handler thread adds entries while the test thread
        // reads the list.
        final List<String> waypoints = Collections.synchronizedList(new ArrayList<String>());
        // Port 0 lets the system pick a free port. getAddress reads it back when the waypoint URL
        // is built.
        HttpServer waypointServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        waypointServer.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                waypoints.add(exchange.getRequestURI().toString());
                // A response length of -1 means headers only, with no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        waypointServer.start();
        // The finally block stops the server even when an assertion fails, so its thread does not
        // outlive the test.
        try {
            // the start page's onStart asks for the invitation
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            final MainActivity main = controller.get();
            AppTestSupport.idle();
            AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, AppTestSupport.nextStartedActivity()).setup().get();
            auth.onAllowed(main);
            // The invitation is a framework fragment placed over android.R.id.content, so it is
            // looked up with getFragmentManager, not the support manager.
            assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return main.getFragmentManager().findFragmentById(android.R.id.content) instanceof QdsInappFragment;
                }
            }));
            // the start page has logged its IVW view, and its grid shows the homepage ad
            assertTrue(ivwEvents().toString(), ivwEvents().contains("Appeared " + mApp.getString(R.string.ivw_homepage_tag)));
            final RecyclerView grid = (RecyclerView) main.findViewById(R.id.scroll_start_recycler_view);
            final List<Object> adUnits = new ArrayList<>();
            // Collects the unit id of every grid row whose first child is an ad view. The poll
            // passes only when exactly one is found, the homepage b1 unit.
            assertTrue(adUnits.toString(), AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() throws Exception {
                    adUnits.clear();
                    for (int i = 0; i < grid.getChildCount(); i++) {
                        if (grid.getChildAt(i) instanceof ViewGroup && ((ViewGroup) grid.getChildAt(i)).getChildAt(0) instanceof PublisherAdView) {
                            adUnits.add(AppTestSupport.fieldOf(((ViewGroup) grid.getChildAt(i)).getChildAt(0), "mAdUnitId"));
                        }
                    }
                    return adUnits.equals(Collections.singletonList("/0000000/branetra-news/homepage/b1"));
                }
            }));
            QdsInappFragment layer = (QdsInappFragment) main.getFragmentManager().findFragmentById(android.R.id.content);
            WebView webView = (WebView) layer.getView().findViewById(R.id.libwebView);
            // The layer's page is loaded as base64 data. Decoding it lets the test check that the
            // page reports SHOW to the Android interface.
            String layerPage = new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), "UTF-8");
            assertTrue(layerPage, layerPage.contains("Android.sendLayerEvent('SHOW'"));
            QdsInappJsInterfaceClass page = (QdsInappJsInterfaceClass) shadowOf(webView).getJavascriptInterface("Android");

            // as the invitation script reports its layer; Back closes it with the CLOSE waypoint
            String waypointUrl = "http://127.0.0.1:" + waypointServer.getAddress().getPort() + "/waypoint?type=";
            page.sendLayerEvent("SHOW", waypointUrl, "iamdefiretv");
            // Back is dispatched to the layer's own view, and the layer requests the waypoint URL
            // with CLOSE appended.
            layer.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return waypoints.contains("/waypoint?type=CLOSE");
                }
            }));

            // a turned device shows the layer again, on the new screen
            controller.recreate();
            MainActivity turned = controller.get();
            AppTestSupport.idle();
            layer = (QdsInappFragment) turned.getFragmentManager().findFragmentById(android.R.id.content);
            webView = (WebView) layer.getView().findViewById(R.id.libwebView);
            // The recreated activity's layer loads the same page as before the turn.
            assertEquals(layerPage, new String(Base64.decode(shadowOf(webView).getLastLoadData().data, Base64.DEFAULT), "UTF-8"));
            page = (QdsInappJsInterfaceClass) shadowOf(webView).getJavascriptInterface("Android");

            // participating opens the survey in the browser and closes the layer; a later close finds none
            page.showAlert("PARTICIPATE---http://127.0.0.1:18080/web/qds-survey.html");
            AppTestSupport.idle();
            Intent survey = shadowOf(turned).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, survey.getAction());
            assertEquals("http://127.0.0.1:18080/web/qds-survey.html", survey.getDataString());
            assertNull(turned.getFragmentManager().findFragmentById(android.R.id.content));
            // LATER arrives after the layer is gone and leaves the container empty.
            page.showAlert("LATER");
            AppTestSupport.idle();
            assertNull(turned.getFragmentManager().findFragmentById(android.R.id.content));
        } finally {
            // A delay of 0 stops the server at once, without waiting for open exchanges.
            waypointServer.stop(0);
        }
    }

    // ---------------------------------------------------------------------------------------

    /** A ressort's screen as a start tile opens it; the start page has loaded the ressorts' settings. */
    private RecyclerView openRessort() {
        AvailableRessortsManager.getInstance().download();
        // The intent carries the same path and title extras that a start tile passes.
        Intent intent = new Intent(mApp, RessortActivity.class);
        intent.putExtra(MainActivity.ARG_RESSORT_PATH, "ressort_politik_1.json");
        intent.putExtra(MainActivity.ARG_ACTIONBAR_TITLE, "Politik");
        // on a device the screen is resumed before the fetch it queues can answer: the jobs wait meanwhile
        JobManager jobs = mApp.getJobManager();
        jobs.stop();
        RessortActivity activity = Robolectric.buildActivity(RessortActivity.class, intent).setup().get();
        jobs.start();
        // The ressort list reuses the flip_view id for its RecyclerView.
        return (RecyclerView) activity.findViewById(R.id.flip_view);
    }

    /** The hits the Google Analytics stand-in's tracker keeps. */
    @SuppressWarnings("unchecked")
    private List<Map<String, String>> gaHits() throws Exception {
        // Reaches the tracker list through two private fields: the NewscloudTracker's tracker
        // field and that object's trackers field.
        List<?> trackers = (List<?>) AppTestSupport.fieldOf(AppTestSupport.fieldOf(TrackingUtils.getTracker(mApp), "tracker"), "trackers");
        for (Object tracker : trackers) {
            if (tracker.getClass().getSimpleName().equals("GATracker")) {
                // Returns a copy of mHits, so hits sent later do not change a list the test
                // already holds.
                return new ArrayList<>((List<Map<String, String>>) AppTestSupport.fieldOf(AppTestSupport.fieldOf(tracker, "defaultTracker"), "mHits"));
            }
        }
        throw new AssertionError("no GATracker");
    }

    /** The IVW session's logged events as "type tag". */
    @SuppressWarnings("unchecked")
    private static List<String> ivwEvents() throws Exception {
        List<String> events = new ArrayList<>();
        IOLSession session = IOLSession.getSessionForType(IOLSessionType.SZM);
        // The event list is copied while the session is locked, and the loop iterates the copy, so
        // it does not iterate the session's own list directly.
        synchronized (session) {
            for (IOLViewEvent event : new ArrayList<>((List<IOLViewEvent>) AppTestSupport.fieldOf(session, "mLoggedEvents"))) {
                // Each entry is built from the event's type and category, for example Appeared
                // followed by the ressort's IVW tag.
                events.add(AppTestSupport.fieldOf(event, "mType") + " " + AppTestSupport.fieldOf(event, "mCategory"));
            }
        }
        return events;
    }

    /**
     * setAccessible allows reading a private field, and get(null) works because the field is
     * static.
     */
    private static Object staticField(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
