/*
 * Drives the downloads screen through the JavaScript bridge its offline page uses, then checks
 * what ends up in Cache and which alert closes each run. Each test starts with fresh caches and
 * the local servers running. The helpers open the screen, wait until the page has been handed its
 * ressort list, call the bridge from a separate thread as the WebView would, and run
 * SettingsService intents until an alert other than the progress dialog shows. The first test then
 * cuts the network and stops StandInServer, so the article pager can only succeed from cached
 * files. The second covers a ressort the server lacks and the offline refusal.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.download.DownloadWebInterface;
import com.branetra.news.modules.download.DownloadsActivity;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.branetra.standin.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;


/** Offline downloads: the offered ressorts, the download of ressorts, articles and images, and its alerts. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * The Robolectric application: its string resources supply the expected alert texts, and its
     * shadowed connectivity service is used to take the device offline.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Emptying the caches first keeps files from an earlier test from satisfying the
        // assertNotNull checks or breaking the assertNull on the politik ressort.
        AppTestSupport.freshCaches();
        AppTestSupport.startStandIns();
    }

    @Test
    public void aDownloadOfTwoRessortsCachesTheirArticlesAndImagesAndAnArticleThenOpensOffline() throws Exception {
        ActivityController<DownloadsActivity> controller = openDownloads();
        WebView webView = webView(controller.get());
        // The page itself is a bundled asset. The ressort list only reaches it later as evaluated
        // JavaScript, which pageReady waits for.
        assertEquals("file:///android_asset/www/offline_template.html", shadowOf(webView).getLastLoadedUrl());
        final DownloadWebInterface page = pageReady(webView);
        // only the ressorts marked offline are offered
        String offered = shadowOf(webView).getLastEvaluatedJavascript();
        // The whole script is the failure message, so a mismatch shows exactly what was offered.
        assertTrue(offered, offered.contains("\"url\":\"ressort_politik_1.json\",\"title\":\"Politik\""));
        assertTrue(offered.contains("ressort_wirtschaft_1.json"));
        assertFalse(offered.contains("ressort_kultur_1.json"));

        fromPage(new Runnable() {
            @Override public void run() {
                // Several ressort URLs travel in one string, joined by the ",.," separator.
                page.cacheRessortsForOfflineUsage("ressort_politik_1.json,.,ressort_wirtschaft_1.json", 1);
            }
        });
        assertEquals(mApp.getString(R.string.downloadsSuccessful), finalAlert());

        Cache cache = Cache.getInstance(mApp);
        String[] articles = {"100001", "100002", "100003", "100101", "100102", "100103"};
        // For every article of both ressorts, both the article JSON and its image must be cached.
        // The node id is the assertion message, so a failure names the missing article.
        for (String nodeId : articles) {
            assertNotNull(nodeId, cache.getFileFromCache(NewsCloudRESTClient.BASE_URL + "/articles/article_" + nodeId + ".json"));
            assertNotNull(nodeId, cache.getFileFromCache("http://127.0.0.1:18080/s3/images/article_" + nodeId + ".png"));
        }
        // A ressort-level image is cached too, not only the article images.
        assertNotNull(cache.getFileFromCache("http://127.0.0.1:18080/s3/images/wirtschaft.png"));
        // The downloads activity is torn down before going offline, so only the pager and the
        // cache take part in what follows.
        controller.pause().stop().destroy();

        // without the network the pager opens a downloaded article from the cache
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network and the server stopped, any fetch fails, so a visible headline proves
        // the article came from the cache. The finally block restarts the servers for later tests.
        StandInServer.stop();
        try {
            ArticlePagerActivity.openArticle().fromRessort("ressort_wirtschaft_1.json").atPosition(1)
                    .withActionBarTitle("Wirtschaft").now(mApp);
            final ArticlePagerActivity pager = Robolectric.buildActivity(ArticlePagerActivity.class,
                    AppTestSupport.nextStartedActivity()).setup().get();
            // Polls because the pager builds its child fragments asynchronously. It stays false
            // until the ArticleFragment for position 1 has a view whose subTitle is visible and
            // shows the expected headline.
            assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    Fragment pagerFragment = pager.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                    for (Fragment f : pagerFragment.getChildFragmentManager().getFragments()) {
                        if (f instanceof ArticleFragment && f.getArguments().getInt(ArticleFragment.ARG_POSITION) == 1
                                && f.getView() != null) {
                            TextView headline = (TextView) f.getView().findViewById(R.id.subTitle);
                            return headline.getVisibility() == View.VISIBLE
                                    && "Bäckerei-Kette eröffnet fünfte Filiale".equals(headline.getText().toString());
                        }
                    }
                    return false;
                }
            }));
        } finally {
            AppTestSupport.startStandIns();
        }
    }

    @Test
    public void aFailedDownloadShowsTheFailureAlertAndOfflineNoDownloadStarts() throws Exception {
        // Built directly instead of through the drawer, since the route to this screen is already
        // covered by openDownloads.
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class).setup();
        final DownloadWebInterface page = pageReady(webView(controller.get()));

        // a ressort the server does not have: no article to fetch, so the run ends failed
        fromPage(new Runnable() {
            @Override public void run() {
                page.cacheRessortsForOfflineUsage("ressort_gibtesnicht_1.json", 0);
            }
        });
        assertEquals(mApp.getString(R.string.downloadsNotSuccessful), finalAlert());

        // that ressort before one the server has: the run waits for the second and fetches its articles
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        fromPage(new Runnable() {
            @Override public void run() {
                page.cacheRessortsForOfflineUsage("ressort_gibtesnicht_1.json,.,ressort_sport_1.json", 0);
            }
        });
        // Only the end of the run is awaited here. The proof that the second ressort was fetched
        // is its cached article.
        finalAlert();
        assertNotNull(Cache.getInstance(mApp).getFileFromCache(NewsCloudRESTClient.BASE_URL + "/articles/article_100203.json"));

        // offline, the page's request gets the offline alert and nothing is fetched
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fromPage(new Runnable() {
            @Override public void run() {
                page.cacheRessortsForOfflineUsage("ressort_politik_1.json", 0);
            }
        });
        // No download starts while offline, so there are no SettingsService jobs to run. Settling
        // is enough before reading the latest alert.
        AppTestSupport.settle();
        assertEquals(mApp.getString(R.string.device_is_offline), message(ShadowAlertDialog.getLatestAlertDialog()));
        // The ressort JSON is absent, showing the offline request fetched nothing.
        assertNull(Cache.getInstance(mApp).getFileFromCache(NewsCloudRESTClient.BASE_URL + "/ressorts/ressort_politik_1.json"));
        controller.pause().stop().destroy();
    }

    /** The offline drawer row, behind the gate, opens the downloads screen. */
    private ActivityController<DownloadsActivity> openDownloads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        // Discards the activity MainActivity starts on launch, so the next intent read is the one
        // the offline section starts.
        AppTestSupport.nextStartedActivity();
        // Returns the intent the offline section starts once past the gate. The asserts check that
        // it targets DownloadsActivity and that the screen is titled "Offline lesen".
        Intent next = AppTestSupport.sectionBehindGate(main, NavigationItems.SECTION_OFFLINE);
        assertEquals(DownloadsActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<DownloadsActivity> controller = Robolectric.buildActivity(DownloadsActivity.class, next).setup();
        assertEquals("Offline lesen", controller.get().getSupportActionBar().getTitle());
        return controller;
    }

    private static WebView webView(DownloadsActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return (WebView) fragment.getView().findViewById(R.id.webview);
    }

    /** The page reports it is ready and waits until it has been handed the offered ressorts. */
    private static DownloadWebInterface pageReady(final WebView webView) throws InterruptedException {
        // "Download" is the name the bridge was registered under on this WebView.
        final DownloadWebInterface page = (DownloadWebInterface) shadowOf(webView).getJavascriptInterface("Download");
        fromPage(new Runnable() {
            @Override public void run() {
                page.templateReadyToLoadJSON();
            }
        });
        // Waits for the appendFromJson script. Once pageReady returns, getLastEvaluatedJavascript
        // holds the offered ressorts for the caller to inspect.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                return js != null && js.startsWith("appendFromJson('");
            }
        }));
        return page;
    }

    /** Runs the image jobs the download starts (SettingsService) until the closing alert shows; its message. */
    private String finalAlert() {
        // A one-element array lets the anonymous Callable hand its result back to the enclosing
        // method.
        final String[] shown = new String[1];
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                Intent intent;
                // Each poll drains every started service. Only SettingsService intents are run,
                // synchronously through create, handleIntent and destroy. Any other intent is
                // dropped.
                while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    if (SettingsService.class.getName().equals(intent.getComponent().getClassName())) {
                        Robolectric.buildIntentService(SettingsService.class, intent).create().handleIntent().destroy();
                    }
                }
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                // the progress dialog is an AlertDialog too
                shown[0] = alert != null && !(alert instanceof ProgressDialog) && alert.isShowing() ? message(alert) : null;
                // Polling ends at the first showing, non-progress alert, and its message is
                // returned.
                return shown[0] != null;
            }
        }));
        return shown[0];
    }

    private static String message(AlertDialog alert) {
        // Reads the text of the standard android.R.id.message view inside the dialog.
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** The page calls its bridge from the WebView's own thread. */
    private static void fromPage(Runnable call) throws InterruptedException {
        // Start and join: the bridge call runs off the test thread, yet fromPage returns only
        // after it has finished, so the waits that follow begin after the call has returned.
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }
}
