/*
 * Drives ArticlePagerActivity and the screens it reaches under Robolectric, against the local
 * server that setUp starts, checking page headers, paging, the menu, link routing, galleries and
 * videos, load failures, the login gate and recommendations. Most tests open the pager with
 * openFromRessort, wait in loadedPage until a page's article file is stored and its subtitle is
 * visible, then call the page's JavaScript bridge by hand, since the shadow WebView only records
 * loaded URLs and evaluated scripts. Started activities are read from the application's queue of
 * started intents, which started drains. To act as a successful login, gated tests build
 * AuthActivity from the intent the app started and call onAllowed.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.auth.aschendorff.OfferPageActivity;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.Video;
import com.google.gson.Gson;
import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.article.ArticleWebInterface;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

/** Reading an article: the pager over a ressort's articles, its pages, menu, links and recommendations. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    /**
     * The application of the running test, which Robolectric creates anew for each test.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * The local server must be up before any activity starts, because ressorts and articles are
     * fetched from it; startStandIns turns an IOException into an IllegalStateException, so a
     * server that cannot start fails the test here.
     */
    @Before
    public void setUp() {
        // EventBus's default instance outlives a test class, with its subscribers and a stalled poster
        AppTestSupport.resetStatic(EventBus.class, "defaultInstance");
        AppTestSupport.startStandIns();
    }

    // ------------------------------------------------------------------ helpers

    static ActivityController<ArticlePagerActivity> openFromRessort(String ressortPath, int position) {
        // The builder starts the activity through the application rather than returning it, so the
        // intent is taken back from the started queue and built with setup (create, start, resume,
        // visible); the title "Politik" is the one the tests assert.
        ArticlePagerActivity.openArticle().fromRessort(ressortPath).atPosition(position)
                .withActionBarTitle("Politik").now(RuntimeEnvironment.getApplication());
        // started, not nextStartedActivity, because other activities may be started before the
        // pager.
        return Robolectric.buildActivity(ArticlePagerActivity.class, started(ArticlePagerActivity.class)).setup();
    }

    /** The next started activity of that class; others started meanwhile are passed over. */
    static Intent started(final Class<?> activityClass) {
        // A one-element array, because the anonymous Callable can only capture final locals; it
        // carries the match out of the poll.
        final Intent[] found = new Intent[1];
        // waitFor idles the main looper between polls and gives up after ten seconds, so a start
        // that never comes fails with the class's simple name in the message.
        assertTrue(activityClass.getSimpleName() + " is started", AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                Intent next;
                // Each poll drains the queue: intents of other classes, and those with no
                // component such as ACTION_VIEW or chooser intents, are dropped and gone for later
                // lookups, so a test that needs one reads it with nextStartedActivity before
                // calling started again.
                while ((next = AppTestSupport.nextStartedActivity()) != null) {
                    if (next.getComponent() != null && activityClass.getName().equals(next.getComponent().getClassName())) {
                        found[0] = next;
                        return true;
                    }
                }
                return false;
            }
        }));
        // Never null here, because a failed wait has already thrown in assertTrue.
        return found[0];
    }

    static ViewPager pager(ArticlePagerActivity activity) {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    /** The page at that position, once its article is loaded and its header shown. */
    static ArticleFragment loadedPage(final ArticlePagerActivity activity, final int position) {
        // The ViewPager keeps neighbouring pages alive, so several ArticleFragments can sit in the
        // child fragment manager at once; the position argument picks one, a non-null local path
        // shows its article file is stored, and a visible subtitle is taken as the sign that the
        // header is shown.
        final ArticleFragment[] page = new ArticleFragment[1];
        assertTrue("page " + position + " loads", AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Looked up again on each poll, because after a recreate the pager fragment and
                // its pages are new instances.
                Fragment pager = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
                for (Fragment f : pager.getChildFragmentManager().getFragments()) {
                    if (f instanceof ArticleFragment && f.getArguments().getInt(ArticleFragment.ARG_POSITION) == position
                            && ((ArticleFragment) f).getArticleObject().getLocalPath() != null && f.getView() != null
                            && f.getView().findViewById(R.id.subTitle).getVisibility() == View.VISIBLE) {
                        page[0] = (ArticleFragment) f;
                        return true;
                    }
                }
                return false;
            }
        }));
        return page[0];
    }

    private static WebView webView(Fragment page) {
        return (WebView) page.getView().findViewById(R.id.webview);
    }

    static ArticleWebInterface bridge(Fragment page) {
        // The object the page registered under the JavaScript name "Article", the name the
        // template calls; tests call its methods directly as the template would.
        return (ArticleWebInterface) shadowOf(webView(page)).getJavascriptInterface("Article");
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static Article articleOf(Intent intent) {
        // The article the app put into the started intent as a parcelable extra under this key.
        return intent.getParcelableExtra("EXTRA_ARTICLE");
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void anArticleFromARessortShowsItsHeaderAndHandsItsBodyToTheTemplate() throws Exception {
        ArticlePagerActivity activity = openFromRessort("ressort_politik_1.json", 1).get();
        // Position 1 of the ressort, so the page is not the first one and the pager must move to
        // it.
        ArticleFragment page = loadedPage(activity, 1);

        assertEquals(1, pager(activity).getCurrentItem());
        assertEquals("Politik", activity.getSupportActionBar().getTitle());
        assertEquals("Rücktritt", text(page, R.id.title));
        assertEquals("Eilmeldung: Bürgermeisterin tritt zurück", text(page, R.id.subTitle));
        assertEquals("Von Bernd Muster", text(page, R.id.author));
        assertEquals("08:30 | 02.05.2024", text(page, R.id.publicDate));
        assertEquals("Die Bürgermeisterin hat überraschend ihren Rücktritt erklärt.", text(page, R.id.teaserText));

        // the page loads the template; once it reports ready it gets the article's file
        WebView webView = webView(page);
        assertEquals(mContext.getString(R.string.article_template), shadowOf(webView).getLastLoadedUrl());
        // As the template would, reporting it is ready makes the page evaluate
        // addDownloadedJsonWithPath with the stored file's path; the idle lets that posted
        // evaluation run before it is read back.
        bridge(page).templateReadyToLoadJSON();
        AppTestSupport.idle();
        String path = page.getArticleObject().getLocalPath();
        assertEquals("addDownloadedJsonWithPath('" + path + "');", shadowOf(webView).getLastEvaluatedJavascript());
        // The stored file holds the body text, so the template reads the body from disk while the
        // native views show only the header fields.
        assertTrue(FileUtils.getInstance(mContext).read(new File(path)).asString()
                .contains("überraschend ihren Rücktritt erklärt"));

        // the template is an asset that asks for the data through the bridge and takes it
        String template = new java.util.Scanner(mContext.getAssets().open("www/article_template.html"), "UTF-8")
                .useDelimiter("\\A").next();
        // The three names the Java side and the asset both rely on; if the template renamed any of
        // them, the exchange would stop working in the app although the Java calls above still
        // pass.
        assertTrue(template.contains("Article.templateReadyToLoadJSON()"));
        assertTrue(template.contains("function addDownloadedJsonWithPath(path)"));
        assertTrue(template.contains("Article.jsonLoaded()"));
    }

    @Test
    public void pagingMovesToTheNextArticleAndAppendsTheRessortsNextPage() {
        ArticlePagerActivity activity = openFromRessort("ressort_politik_1.json", 1).get();
        loadedPage(activity, 1);
        final ViewPager pager = pager(activity);

        // Paging to position 2 loads that page and records the position in CustomApplication's
        // pager state.
        pager.setCurrentItem(2);
        ArticleFragment next = loadedPage(activity, 2);
        assertEquals("Landtag debattiert Schulreform", text(next, R.id.subTitle));
        assertEquals(2, CustomApplication.getInstance().getStateInArticlePagerFragment().getArticlePosition());
        // near the end the ressort's next page (two more articles) is fetched and paged on to
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return pager.getAdapter().getCount() == 5;
            }
        }));
        // Position 3 is the first article of the appended page.
        pager.setCurrentItem(3);
        assertEquals("Neue Radwege für die Innenstadt", text(loadedPage(activity, 3), R.id.subTitle));
    }

    @Test
    public void theMenuMarksAndUnmarksAFavouriteAndSharesTheArticlesUrl() {
        ArticlePagerActivity activity = openFromRessort("ressort_politik_1.json", 0).get();
        ArticleFragment page = loadedPage(activity, 0);
        // the page reports its body shown, and the pager takes the loaded article for its menu
        bridge(page).jsonLoaded();
        AppTestSupport.idle();
        // Favourites are checked by the article's complete JSON URL, the key the favourite toggle
        // is expected to store.
        String url = page.getArticleObject().getCompleteURLToJSON();
        CachePreferences favourites = CachePreferences.getInstance(activity);

        // Two clicks toggle the mark, first on and then off, each with its own toast; the idle
        // lets the work the click posts finish before the check.
        shadowOf(activity).clickMenuItem(R.id.menu_item_favourite);
        AppTestSupport.idle();
        assertTrue(favourites.isFavourite(url));
        assertEquals(mContext.getString(R.string.toastFavouriteAdded), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.menu_item_favourite);
        AppTestSupport.idle();
        assertFalse(favourites.isFavourite(url));
        assertEquals(mContext.getString(R.string.toastFavouriteRemoved), ShadowToast.getTextOfLatestToast());

        // Sharing starts a chooser wrapping ACTION_SEND; the text extra is the article's URL field
        // as sent, a file name for this article, and the subject is its title.
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("article_100001.json", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Haushalt", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void anArticleLinkInTheBodyOpensInTheAppAndOtherLinksOpenOutside() {
        ArticlePagerActivity activity = openFromRessort("ressort_politik_1.json", 0).get();
        ArticleFragment page = loadedPage(activity, 0);

        // An article link whose last segment begins with a number is handled in the app: its node
        // id is that number, here 100003, and a new pager is started for it.
        assertTrue(page.shouldOverrideUriLoading(Uri.parse("http://regional-news.example/politik/100003-schulreform.html")));
        Intent opened = started(ArticlePagerActivity.class);
        assertEquals("100003", articleOf(opened).getArticleNodeId());
        // The default is true, so reading false shows the extra was set to false and not merely
        // absent.
        assertFalse(opened.getBooleanExtra("EXTRA_IS_PUSH", true));

        Uri outside = Uri.parse("https://www.example.org/seite/12-nicht-hier.html");
        // A link outside the news site is also handled, returning true, but by starting
        // ACTION_VIEW with the same Uri for another app to open.
        assertTrue(page.shouldOverrideUriLoading(outside));
        Intent view = AppTestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(outside, view.getData());

        // a relative link, as a teaser may hold, is left to the page
        assertFalse(page.shouldOverrideUriLoading(Uri.parse("weitere-artikel.html")));
    }

    @Test
    public void theStartArticleIsTheNodeIdsInAGivenRessortOrThePositionInALocalRessortFile() throws Exception {
        // The same ressort file the server serves, read by a path relative to the working
        // directory, so the test must run from the module's root.
        String json = new String(java.nio.file.Files.readAllBytes(
                new File("stubs/content/s3/ressorts/ressort_politik_1.json").toPath()), "UTF-8");
        // a ressort handed over with the article's URL as node id (the start list does so)
        Ressort ressort = new Gson().fromJson(json, Ressort.class);
        // The node id given is a full article link; the pager finds its article (100003) in the
        // handed-over ressort, the third entry, so it opens at position 2.
        ArticlePagerActivity.openArticle().fromRessort(ressort)
                .withNodeId("http://regional-news.example/politik/100003-schulreform.html").now(mContext);
        ArticlePagerActivity fromRessort = Robolectric.buildActivity(ArticlePagerActivity.class,
                started(ArticlePagerActivity.class)).setup().get();
        assertEquals("Landtag debattiert Schulreform", text(loadedPage(fromRessort, 2), R.id.subTitle));
        assertEquals(2, pager(fromRessort).getCurrentItem());

        // a ressort file in the cache, as favourites and downloads send it
        File local = new File(mContext.getFilesDir(), "local_ressort.json");
        java.nio.file.Files.write(local.toPath(), json.getBytes("UTF-8"));
        // A ressort read from a local file, with the position and title taken from the extras
        // instead of from a server fetch.
        Intent intent = new Intent(mContext, ArticlePagerActivity.class)
                .putExtra("EXTRA_POSITION", 1)
                .putExtra("EXTRA_LOCAL_RESSORT_PATH", local.getAbsolutePath())
                .putExtra("EXTRA_ACTIONBAR_TITLE", "Favoriten");
        ArticlePagerActivity fromFile = Robolectric.buildActivity(ArticlePagerActivity.class, intent).setup().get();
        assertEquals("Eilmeldung: Bürgermeisterin tritt zurück", text(loadedPage(fromFile, 1), R.id.subTitle));
        assertEquals("Favoriten", fromFile.getSupportActionBar().getTitle());
    }

    @Test
    public void aGalleryIsPagedAtTheTopAndAVideoIsListedUnderTheBody() {
        // The first article of this ressort has a gallery, whose fragment is tagged with
        // "gallery_" plus the article's node id.
        ArticlePagerActivity kultur = openFromRessort("ressort_kultur_1.json", 0).get();
        ArticleFragment withGallery = loadedPage(kultur, 0);
        // the gallery takes the leading image as its first picture, in place of the image row
        Fragment gallery = withGallery.getChildFragmentManager().findFragmentByTag("gallery_100301");
        ViewPager images = (ViewPager) gallery.getView().findViewById(R.id.viewpagerImages);
        // Five pictures in all, the leading image counted as the first, which is why the separate
        // leading image row is gone.
        assertEquals(5, images.getAdapter().getCount());
        assertEquals(View.GONE, withGallery.getView().findViewById(R.id.leadingImage).getVisibility());
        // once shown, paged away and back, the page is built again with the leading image once
        bridge(withGallery).jsonLoaded();
        AppTestSupport.idle();
        // Moving two pages away without smooth scrolling lets the pager drop page 0, so coming
        // back builds it again; the same count of five shows the leading image is not added a
        // second time.
        pager(kultur).setCurrentItem(2, false);
        AppTestSupport.idle();
        pager(kultur).setCurrentItem(0, false);
        gallery = loadedPage(kultur, 0).getChildFragmentManager().findFragmentByTag("gallery_100301");
        assertEquals(5, ((ViewPager) gallery.getView().findViewById(R.id.viewpagerImages)).getAdapter().getCount());

        ActivityController<ArticlePagerActivity> sport = openFromRessort("ressort_sport_1.json", 1);
        ArticleFragment withVideo = loadedPage(sport.get(), 1);
        // With no gallery the leading image row stays visible.
        assertEquals(View.VISIBLE, withVideo.getView().findViewById(R.id.leadingImage).getVisibility());
        bridge(withVideo).jsonLoaded();
        AppTestSupport.idle();
        // After jsonLoaded the media list in R.id.galleries holds the article's single video and
        // the more-content block is shown.
        ListFragment media = (ListFragment) withVideo.getChildFragmentManager().findFragmentById(R.id.galleries);
        assertEquals(1, media.getListAdapter().getCount());
        assertEquals("400001", ((Video) media.getListAdapter().getItem(0)).getVideoId());
        assertEquals(View.VISIBLE, withVideo.getView().findViewById(R.id.moreContent).getVisibility());
        // The list's height as set for the first build, compared with the height after the
        // activity is recreated.
        int height = media.getListView().getLayoutParams().height;

        // turned, the page and its list are built again; once the body is shown the list has its height
        sport.recreate();
        withVideo = loadedPage(sport.get(), 1);
        bridge(withVideo).jsonLoaded();
        AppTestSupport.idle();
        media = (ListFragment) withVideo.getChildFragmentManager().findFragmentById(R.id.galleries);
        assertEquals(height, media.getListView().getLayoutParams().height);
    }

    @Test
    public void aRessortThatFailsToLoadLeavesAnEmptyPagerThatAReconnectLeavesAloneAndHomeCloses() {
        ArticlePagerActivity activity = openFromRessort("ressort_fehlt_1.json", 0).get();
        // The failed load ends in an alert dialog; the wait only needs one to exist.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        // A connectivity change with the pager still empty must raise nothing, and the home button
        // must then still close the activity.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppTestSupport.idle();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anArticleThePageOpensLoadsInItsOwnPagerAndLeavesThePageItCameFrom() {
        ArticlePagerActivity first = openFromRessort("ressort_politik_1.json", 0).get();
        ArticleFragment page = loadedPage(first, 0);
        // The bridge call with false starts a new pager for the linked article rather than loading
        // it into this page.
        bridge(page).loadArticle("article_100003.json", false);
        ArticlePagerActivity second = Robolectric.buildActivity(ArticlePagerActivity.class,
                started(ArticlePagerActivity.class)).setup().get();
        // both pages sit at position 0 of their pagers; each keeps its own article
        assertEquals("Landtag debattiert Schulreform", text(loadedPage(second, 0), R.id.subTitle));
        // Both pages sit at position 0, so the check is that the first page kept its own article
        // and header rather than taking the new one.
        assertEquals("100001", page.getArticleObject().getArticleNodeId());
        assertEquals("Stadtrat beschließt neuen Haushalt", text(page, R.id.subTitle));
    }

    /** MainActivity with the gate's first refusal (the start section) passed. */
    private MainActivity startedMain(Intent intent) {
        // MainActivity's start section sits behind the gate, so building it starts AuthActivity;
        // the idle lets that start happen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppTestSupport.idle();
        // AuthActivity is only constructed, not set up, and onAllowed lets the waiting section
        // through as a login would.
        Robolectric.buildActivity(AuthActivity.class, started(AuthActivity.class)).get().onAllowed(main);
        AppTestSupport.idle();
        return main;
    }

    private void openInfoSection(MainActivity main, int section) {
        // Each drawer row is gated too; unlike AppTestSupport.sectionBehindGate this leaves the
        // section's started intent in the queue for the caller's started call.
        ListView drawer = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        drawer.performItemClick(null, section, section);
        Robolectric.buildActivity(AuthActivity.class, started(AuthActivity.class)).get().onAllowed(main);
    }

    @Test
    public void behindTheGateAnInfoSectionOpensItsArticleAndOfflineSaysSo() {
        MainActivity main = startedMain(new Intent(mContext, MainActivity.class));
        openInfoSection(main, NavigationItems.SECTION_IMPRESS);
        Intent intent = started(ArticlePagerActivity.class);
        // The impress section opens the info article with node id 900001, with its title taken
        // from the menu string.
        assertEquals("900001", articleOf(intent).getArticleNodeId());
        assertEquals(mContext.getString(R.string.menuItemImpress), intent.getStringExtra("EXTRA_ACTIONBAR_TITLE"));

        // an info article shows no favourite, share or refresh
        ArticlePagerActivity activity = Robolectric.buildActivity(ArticlePagerActivity.class, intent).setup().get();
        assertEquals("Impressum", activity.getSupportActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        // An info article hides the favourite and share items.
        assertFalse(menu.findItem(R.id.menu_item_favourite).isVisible());
        assertFalse(menu.findItem(R.id.menu_item_share).isVisible());

        // offline and not cached: the offline alert
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app treats the device as offline; the previous network info
        // is restored in the finally block even if the wait fails.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            openInfoSection(main, NavigationItems.SECTION_AGB);
            // The expected message is the download-failed text filled with the article and offline
            // strings, compared with the dialog's message as a string.
            final String offline = mContext.getString(R.string.downloadFailed,
                    mContext.getString(R.string.message_article), mContext.getString(R.string.device_is_offline));
            assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    return dialog != null && dialog.isShowing()
                            && offline.equals(String.valueOf(shadowOf(dialog).getMessage()));
                }
            }));
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void behindTheGateAPushedUrlOpensItsArticleOnceTheStartPageHasLoaded() {
        Intent push = new Intent(mContext, MainActivity.class)
                .putExtra("EXTRA_ARTICLE_URL", "http://regional-news.example/lokales/100002-ruecktritt.html");
        // startedMain passes the gate for the start section; the pushed article then waits for the
        // start page and asks the gate a second time.
        MainActivity main = startedMain(push);
        // the pushed article goes through the gate too
        Robolectric.buildActivity(AuthActivity.class, started(AuthActivity.class)).get().onAllowed(main);
        Intent intent = started(ArticlePagerActivity.class);
        assertEquals("100002", articleOf(intent).getArticleNodeId());
        // The default is false, so reading true shows the pager was told the article came from a
        // push.
        assertTrue(intent.getBooleanExtra("EXTRA_IS_PUSH", false));
        // The pushed URL is cleared once it is handled, so it is not opened again.
        assertEquals(null, main.pushedArticleUrl);
    }

    @Test
    public void recommendationsListTheStandInsAnswersAndOpenWhatIsTapped() {
        ArticlePagerActivity activity = openFromRessort("ressort_politik_1.json", 0).get();
        final ArticleFragment page = loadedPage(activity, 0);
        bridge(page).jsonLoaded();
        final ListFragment[] plista = new ListFragment[1];
        // The recommendation list is tagged with its prefix plus the node id and is added only
        // after jsonLoaded, then filled from the server's answer, so the wait lasts until its
        // adapter has rows.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                plista[0] = (ListFragment) page.getChildFragmentManager().findFragmentByTag("plista100001");
                return plista[0] != null && plista[0].getListAdapter() != null && plista[0].getListAdapter().getCount() > 0;
            }
        }));
        ListView list = plista[0].getListView();
        // four articles following this one, then the advertisement
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, plista[0].getView().getVisibility());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Eilmeldung: Bürgermeisterin tritt zurück",
                ((TextView) first.findViewById(R.id.itemTitle)).getText().toString());
        // the advertisement's row, recycled for an article, shows no advertise icon
        View recycled = list.getAdapter().getView(0, list.getAdapter().getView(4, null, list), list);
        assertEquals(View.GONE, recycled.findViewById(R.id.advertise).getVisibility());

        // a tapped article goes through the gate and opens
        list.performItemClick(first, 0, 0);
        Robolectric.buildActivity(AuthActivity.class, started(AuthActivity.class)).get().onAllowed(activity);
        assertEquals("100002", articleOf(started(ArticlePagerActivity.class)).getArticleNodeId());

        // the advertisement opens its URL
        list.performItemClick(null, 4, 4);
        Intent view = AppTestSupport.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18080/web/aboservice.html", view.getDataString());
    }

    @Test
    public void anUnpaidTrackingAnswerOpensTheOfferPageAndTheArticleClosesOnReturn() {
        ActivityController<ArticlePagerActivity> controller = openFromRessort("ressort_politik_1.json", 0);
        ArticlePagerActivity activity = controller.get();
        loadedPage(activity, 0);

        // Paging to position 1 leads to a tracking answer marking the article unpaid, which starts
        // the offer page with a URL beginning with R.string.c1_template_client.
        pager(activity).setCurrentItem(1);
        Intent offer = started(OfferPageActivity.class);
        String url = offer.getStringExtra(OfferPageActivity.EXTRA_OFFER_PAGE_URL);
        assertTrue(url, url.startsWith(mContext.getString(R.string.c1_template_client)));

        // back from the offer page the gate refuses, so the article closes
        controller.pause().resume();
        AppTestSupport.idle();
        assertTrue(activity.isFinishing());
    }
}
