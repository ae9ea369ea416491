package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.favourites.FavouritesActivity;
import com.branetra.news.modules.favourites.FavouritesWebInterface;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;


/** Favourites: marking an article, the favourites page's data, removing and opening from the page. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshCaches();
        AppTestSupport.startStandIns();
    }

    @Test
    public void markingPutsAnArticleOnTheFavouritesPageAndRemovingTakesItOut() throws Throwable {
        // the article screen's job caches the article, its favourite item marks it
        Article article = new Article().setArticleURL("article_100001.json");
        article.setArticleNodeId("100001");
        // Runs the job directly, so the article JSON is cached before it is marked.
        new ArticleFetcherJob(article.getArticleJsonURL(), Priority.MID, 0, mApp).onRun();
        final String url = article.getCompleteURLToJSON();
        // True here because the article was not yet a favourite.
        assertTrue(CachePreferences.getInstance(mApp).markAsFavourite(mApp, url));
        // Marking starts SettingsService, and running it writes the favourites ressort file the
        // page is handed.
        runStartedSettingsService();

        ActivityController<FavouritesActivity> controller = openFavourites();
        WebView webView = webView(controller.get());
        assertEquals("file:///android_asset/www/favourites_template.html", shadowOf(webView).getLastLoadedUrl());
        // The bridge is registered under the name "Favourite".
        final FavouritesWebInterface page = (FavouritesWebInterface) shadowOf(webView).getJavascriptInterface("Favourite");
        fromPage(new Runnable() {
            @Override public void run() {
                page.templateReadyToLoadJSON();
            }
        });
        // The page receives a local file path and not the JSON itself, so the test reads that
        // file.
        String path = handedPath(webView);
        Ressort favourites = readRessort(path);
        assertEquals(1, favourites.getArticles().size());
        Article favourite = favourites.getArticles().get(0);
        assertEquals(url, favourite.getCompleteURLToJSON());
        // STORE_FAVOURITES puts the headlines and the leading image's thumbnail in place for the page
        assertEquals("Haushalt", favourite.getTitle());
        assertEquals("Stadtrat beschließt neuen Haushalt", favourite.getSubTitle());
        // The thumbnail is taken from the article's leading image.
        assertEquals("http://127.0.0.1:18080/s3/images/article_100001.png", favourite.getThumbnailURL());

        // a tap opens the article pager on the favourites ressort
        fromPage(new Runnable() {
            @Override public void run() {
                page.loadArticle(0);
            }
        });
        Intent opened = AppTestSupport.nextStartedActivity();
        assertEquals(ArticlePagerActivity.class.getName(), opened.getComponent().getClassName());
        // The pager is opened on the local favourites file, at the tapped position.
        assertEquals(path, opened.getStringExtra("EXTRA_LOCAL_RESSORT_PATH"));
        // -1 as the default, so a missing extra fails instead of reading as 0.
        assertEquals(0, opened.getIntExtra("EXTRA_POSITION", -1));

        // removing it: the page is told, and a tap while the list changes opens nothing
        fromPage(new Runnable() {
            @Override public void run() {
                page.removeArticle(url);
                // Tapped straight after the removal, while the list is being rewritten; no
                // activity may start.
                page.loadArticle(0);
            }
        });
        assertNull(AppTestSupport.nextStartedActivity());
        // A final copy for the anonymous Callable.
        final WebView view = webView;
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return "didDeleteArticle();".equals(shadowOf(view).getLastEvaluatedJavascript());
            }
        }));
        assertTrue(!CachePreferences.getInstance(mApp).isFavourite(url));
        // The favourites file is rewritten by the service, so it runs before the file is read
        // again.
        runStartedSettingsService();
        assertEquals(0, readRessort(path).getArticles().size());
        controller.pause().stop().destroy();
    }

    @Test
    public void withoutFavouritesThePageGetsAnEmptyRessortWrittenToTheCache() throws Exception {
        // The favourites ressort is cached under the favourites title string; with nothing marked,
        // no such file exists yet.
        assertNull(Cache.getInstance(mApp).getFileFromCache(mApp.getString(R.string.titleFavourites)));
        ActivityController<FavouritesActivity> controller =
                Robolectric.buildActivity(FavouritesActivity.class).setup();
        WebView webView = webView(controller.get());
        final FavouritesWebInterface page = (FavouritesWebInterface) shadowOf(webView).getJavascriptInterface("Favourite");
        fromPage(new Runnable() {
            @Override public void run() {
                page.templateReadyToLoadJSON();
            }
        });
        String path = handedPath(webView);
        // Opening the page with no favourites still writes the file, and the page is handed its
        // path.
        assertEquals(Cache.getInstance(mApp).getFileFromCache(mApp.getString(R.string.titleFavourites)).getAbsolutePath(), path);
        assertEquals(0, readRessort(path).getArticles().size());
        controller.pause().stop().destroy();
    }

    @Test
    public void aFavouriteThatCannotBeReadIsLeftOutAndOneWithAnEmptyGalleryHasNoThumbnail() throws Exception {
        Cache cache = Cache.getInstance(mApp);
        String broken = NewsCloudRESTClient.BASE_URL + "/articles/article_100101.json";
        String gallery = NewsCloudRESTClient.BASE_URL + "/articles/article_100102.json";
        // Truncated JSON that cannot be parsed.
        cache.writeToCache(broken, "{\"firstHeadline\":\"Abgeschn");
        // A gallery whose image list is empty, so there is no leading image.
        cache.writeToCache(gallery, "{\"firstHeadline\":\"Galerie\",\"galleries\":[{\"images\":[]}]}");
        CachePreferences.getInstance(mApp).markAsFavourite(mApp, broken);
        CachePreferences.getInstance(mApp).markAsFavourite(mApp, gallery);
        runStartedSettingsService();

        Ressort favourites = readRessort(cache.getFileFromCache(mApp.getString(R.string.titleFavourites)).getAbsolutePath());
        // The unreadable favourite is left out instead of failing the whole list.
        assertEquals(1, favourites.getArticles().size());
        assertEquals("Galerie", favourites.getArticles().get(0).getTitle());
        assertNull(favourites.getArticles().get(0).getThumbnailURL());
    }

    /** The favourites drawer row, behind the gate, opens the favourites screen. */
    private ActivityController<FavouritesActivity> openFavourites() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.idle();
        AppTestSupport.nextStartedActivity();
        Intent next = AppTestSupport.sectionBehindGate(main, NavigationItems.SECTION_FAVOURITES);
        assertEquals(FavouritesActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<FavouritesActivity> controller = Robolectric.buildActivity(FavouritesActivity.class, next).setup();
        assertEquals("Favoriten", controller.get().getSupportActionBar().getTitle());
        AppTestSupport.idle();
        return controller;
    }

    private static WebView webView(FavouritesActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return (WebView) fragment.getView().findViewById(R.id.webview);
    }

    /** The local path the fragment hands the page in addDownloadedJsonWithPath('...'). */
    private static String handedPath(final WebView webView) {
        final String prefix = "addDownloadedJsonWithPath('";
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                return js != null && js.startsWith(prefix);
            }
        }));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The text between the prefix and "');", e.g. "addDownloadedJsonWithPath('/c/f.json');"
        // gives "/c/f.json".
        return js.substring(prefix.length(), js.indexOf("');"));
    }

    private static Ressort readRessort(String path) throws Exception {
        // Read as UTF-8 because the headlines contain non-ASCII letters such as ß.
        String json = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        return new Gson().fromJson(json, Ressort.class);
    }

    /** The page calls its bridge from the WebView's own thread. */
    private static void fromPage(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call);
        thread.start();
        thread.join();
    }

    /** Runs the SettingsService intents the app started, as the system would. */
    private static void runStartedSettingsService() {
        Intent intent;
        // Drains every queued service start; intents for other services are dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (SettingsService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(SettingsService.class, intent).create().handleIntent().destroy();
            }
        }
    }
}
