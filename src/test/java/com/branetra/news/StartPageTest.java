/*
 * Robolectric tests that take a fresh MainActivity through the auth gate and then check the grid,
 * flip and web-list layouts of the start section against the start data the test servers return.
 * Each test calls openGate, which takes the AuthActivity intent from the started-activity queue
 * and calls onAllowed on it, and then usually waits with waitForText until the ressort tiles are
 * bound. setUp resets static settings singletons, their shared preferences and the tutorial flag,
 * so every test sees a first start. The @After method gives each test a new default EventBus.
 * Tiles are found by walking the shown view tree for DragDropLayout roots and matching their
 * ressortTitle text.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.basic.views.DragDropLayout;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.modules.ressort.flip.RessortActivity;
import com.branetra.news.modules.ressort.list.RessortListActivity;
import com.branetra.news.modules.ressort.scroll.RessortScrollFragment;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.start.event.OnNewTopTeasersAvailableEvent;
import com.branetra.news.modules.start.flip.StartFlipFragment;
import com.branetra.news.modules.start.list.StartListFragment;
import com.branetra.news.modules.start.list.StartWebInterface;
import com.branetra.news.modules.start.scroll.StartScrollFragment;
import com.branetra.news.modules.tutorial.TutorialActivity;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.modules.webview.WebViewActivity;
import com.branetra.news.utils.MiscUtils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import se.emilsjolander.flipview.FlipView;

/**
 * The start section behind the gate: the grid (StartScrollFragment), the flip pages
 * (StartFlipFragment) and the web list (StartListFragment), on the stand-in server's start data.
 * A tall screen, so that every tile of the grid is laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class StartPageTest {

    /**
     * The activity under test. Each openGate call replaces it, so a test that reopens the start
     * section afterwards works on the new instance.
     */
    private MainActivity mMain;
    /**
     * Controller for mMain, used to drive pause, stop, start and resume on it. openGate replaces
     * it together with mMain.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() throws Exception {
        // a first start: the settings singletons and their preferences would still hold an earlier test's
        for (Class<?> c : new Class<?>[]{CategoriesSettings.class, GlobalSettings.class, TutorialSettings.class, MiscUtils.class}) {
            // AppTestSupport.resetStatic clears the static field named instance, so the next
            // getInstance builds a new object that reads the preferences cleared below.
            AppTestSupport.resetStatic(c, "instance");
        }
        for (String prefs : new String[]{"gloabl_prefs", "categories_prefs", "tutorial_prefs"}) {
            // commit writes synchronously, unlike apply, so the preferences are already empty when
            // the activity built later reads them.
            RuntimeEnvironment.getApplication().getSharedPreferences(prefs, 0).edit().clear().commit();
        }
        // IS_TUTORIAL_OPEN is a separate static field, so resetting MiscUtils' instance field
        // above leaves it untouched.
        MiscUtils.IS_TUTORIAL_OPEN = false;
        // The same reset also runs after each test, but calling it here gives the very first test
        // of a run a new bus as well.
        resetEventBus();
        // Starts the servers from AppTestSupport that answer the app's data requests. Every test
        // below depends on them.
        AppTestSupport.startStandIns();
    }

    @Test
    public void theGridShowsTheStartDataAsTilesThatOpenTheirScreens() {
        openStartSection();
        // The preference reset leaves the start-list setting off, so the container shows the grid
        // fragment and not StartListFragment.
        assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof StartScrollFragment);
        List<String> texts = AppTestSupport.visibleTexts(mMain);
        // top teaser pager, breaking news, ad row, one tile per active ressort (optional ones start off)
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Eilmeldung: Bürgermeisterin tritt zurück",
                "Eilmeldung", "Anzeige", "POLITIK", "WIRTSCHAFT", "SPORT", "KULTUR")));
        // visibleTexts only collects views that are shown, so a ressort without a tile cannot
        // appear in the list.
        assertFalse(texts.contains("LOKALES"));

        // A ressort tile starts RessortActivity with the Ressort parcelable, whose path names the
        // JSON file ressort_politik_1.json, and with the title in mixed case (Politik), while the
        // tile itself shows POLITIK.
        tile("POLITIK").performClick();
        Intent ressort = AppTestSupport.nextStartedActivity();
        assertEquals(RessortActivity.class.getName(), ressort.getComponent().getClassName());
        assertEquals("ressort_politik_1.json", ((Ressort) ressort.getParcelableExtra(MainActivity.ARG_RESSORT)).getRessortPath());
        assertEquals("Politik", ressort.getStringExtra(MainActivity.ARG_ACTIONBAR_TITLE));

        // the two action tiles: rain radar in a web view, the reader reporter; then the add-more tile
        List<String> opened = new ArrayList<>();
        // Action tiles and the add-more tile are told apart from ressort tiles by which of the two
        // child views is visible. tiles() returns them in layout order, and that order fixes the
        // order of the expected list.
        for (View tile : tiles()) {
            if (tile.findViewById(R.id.actionTile).getVisibility() == View.VISIBLE
                    || tile.findViewById(R.id.addTopic).getVisibility() == View.VISIBLE) {
                tile.performClick();
                Intent intent = AppTestSupport.nextStartedActivity();
                // Only the web-view intent carries ARG_URL. For the other two tiles, string
                // concatenation adds the word null.
                opened.add(intent.getComponent().getClassName() + " " + intent.getStringExtra("ARG_URL"));
            }
        }
        assertEquals(Arrays.asList(
                WebViewActivity.class.getName() + " " + mMain.getString(R.string.regenRadarUrl),
                ReporterActivity.class.getName() + " null",
                CategoriesActivity.class.getName() + " null"), opened);
    }

    @Test
    public void aReadBreakingNewsStaysHidden() {
        openStartSection();
        // Tapping the breaking-news row hides that row at once, even though the article itself
        // still waits behind the gate.
        mMain.findViewById(R.id.breakingNewsContent).performClick();
        assertFalse(AppTestSupport.visibleTexts(mMain).contains("Eilmeldung"));
        // the article is behind the gate; once allowed it opens and the news counts as read
        Robolectric.buildActivity(AuthActivity.class, ArticleTest.started(AuthActivity.class)).get().onAllowed(mMain);
        assertNotNull(waitForStarted(ArticlePagerActivity.class));

        // openGate builds a new MainActivity here. The row staying hidden therefore shows that the
        // read state was stored, not just kept in the old views.
        openStartSection();
        List<String> texts = AppTestSupport.visibleTexts(mMain);
        assertTrue(texts.contains("Eilmeldung: Bürgermeisterin tritt zurück"));
        // contains matches whole strings, so the headline with the same prefix still passes. Only
        // the exact label of the breaking-news row must be gone.
        assertFalse(texts.toString(), texts.contains("Eilmeldung"));
    }

    @Test
    public void aTileDeletedInEditModeStaysDeletedAfterARestart() {
        openStartSection();
        // A long click on any tile switches the grid into edit mode. idle runs the rebinding
        // before the delete buttons are checked.
        tile("SPORT").performLongClick();
        AppTestSupport.idle();
        // edit mode: every tile offers its delete button
        assertEquals(View.VISIBLE, tile("POLITIK").findViewById(R.id.tileDeleteImg).getVisibility());
        tile("SPORT").findViewById(R.id.tileDeleteImg).performClick();
        // a second tap before the grid is laid out again finds no position and is dropped
        tile("WIRTSCHAFT").findViewById(R.id.tileDeleteImg).performClick();
        // After idle the grid has been laid out again without SPORT, while WIRTSCHAFT, whose tap
        // was dropped, is still there.
        AppTestSupport.idle();
        assertFalse(AppTestSupport.visibleTexts(mMain).contains("SPORT"));
        assertTrue(AppTestSupport.visibleTexts(mMain).contains("WIRTSCHAFT"));
        // Back leaves the edit mode first
        mMain.onBackPressed();
        AppTestSupport.idle();
        // isFinishing staying false shows that Back was used up by leaving edit mode and did not
        // close the activity.
        assertFalse(mMain.isFinishing());
        assertEquals(View.GONE, tile("POLITIK").findViewById(R.id.tileDeleteImg).getVisibility());

        // A new MainActivity loads the tile list again, so SPORT still being absent shows the
        // deletion was persisted.
        openStartSection();
        List<String> texts = AppTestSupport.visibleTexts(mMain);
        assertTrue(texts.contains("POLITIK"));
        assertFalse(texts.toString(), texts.contains("SPORT"));
    }

    @Test
    public void aStartFetchAnsweredWhileTheScreenIsAwayRunsAgainOnReturn() {
        openStartSection();
        Fragment grid = mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The refresh item is passed straight to the grid fragment, which starts a new fetch of
        // the start data.
        grid.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_refresh));
        // the screen is left before the answer comes, and shown again after it
        mController.pause().stop();
        // settle lets the fetch answer while the activity is stopped, when the fragment is not in
        // a state to show the result.
        AppTestSupport.settle();
        mController.start().resume();
        // The loading view is gone again only once the fetch has been run again after resume and
        // has answered.
        final View loading = mMain.findViewById(R.id.scroll_start_loading);
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return loading.getVisibility() == View.GONE;
            }
        }));
    }

    /**
     * A short screen, so that scrolling 5000 pixels takes the top-teaser row out of the layout and
     * it must be bound again on the way back.
     */
    @Test
    @Config(qualifiers = "w400dp-h400dp")
    public void newTopTeasersAreShownAtOnceAndAgainWhenScrolledBackTo() {
        openGate();
        waitForText("Eilmeldung: Bürgermeisterin tritt zurück");
        // The event carries a Ressort parsed from inline JSON with a single article. Its title
        // must be shown after idle, without a new fetch.
        EventBus.getDefault().post(new OnNewTopTeasersAvailableEvent(new Gson().fromJson(
                "{\"ressortTitle\":\"TopTeaser\",\"articles\":[{\"title\":\"Neuer Aufmacher\"}]}", Ressort.class)));
        AppTestSupport.idle();
        assertTrue(AppTestSupport.visibleTexts(mMain).contains("Neuer Aufmacher"));

        // scrolled out of sight and back, the teaser makes its view again
        RecyclerView grid = (RecyclerView) mMain.findViewById(R.id.scroll_start_recycler_view);
        // Scrolling far away recycles the teaser row. Scrolling back binds it again, and that
        // binding must use the posted teasers, not the original start data.
        grid.scrollBy(0, 5000);
        AppTestSupport.idle();
        assertFalse(AppTestSupport.visibleTexts(mMain).contains("Neuer Aufmacher"));
        grid.scrollBy(0, -5000);
        AppTestSupport.idle();
        assertTrue(AppTestSupport.visibleTexts(mMain).contains("Neuer Aufmacher"));
    }

    @Test
    public void theFlipPagesShowTheStartDataAndOpenTheRessortList() {
        openStartSection();
        // the drawer's switch row going back from the list
        EventBus.getDefault().post(new OnChangeToFlipEvent());
        AppTestSupport.idle();
        // OnChangeToFlipEvent swaps the container's fragment. idle above lets that transaction run
        // before the lookup.
        Fragment fragment = mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(fragment instanceof StartFlipFragment);
        final FlipView flipView = (FlipView) fragment.getView().findViewById(R.id.flip_view);
        // The flip pages fill in asynchronously, so the test polls for the last ressort title
        // before counting pages.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return AppTestSupport.visibleTexts(mMain).contains("KULTUR");
            }
        }));
        // 6 rows on this screen: the first page holds the top teasers and 6 tiles (4 ressorts, 2
        // action tiles), the second the add-more tile
        assertEquals(2, flipView.getPageCount());
        assertTrue(AppTestSupport.visibleTexts(mMain).containsAll(Arrays.asList(
                "Eilmeldung: Bürgermeisterin tritt zurück", "Eilmeldung", "POLITIK", "WIRTSCHAFT", "SPORT")));

        // The grid's recycler view has left the container, so this overload searches the flip view
        // for the tile.
        tile(flipView, "WIRTSCHAFT").performClick();
        Intent ressort = AppTestSupport.nextStartedActivity();
        assertEquals(RessortActivity.class.getName(), ressort.getComponent().getClassName());
        assertEquals("Wirtschaft", ressort.getStringExtra(MainActivity.ARG_ACTIONBAR_TITLE));
        // the ressort screen opens on its own list layout
        RessortActivity ressortActivity = Robolectric.buildActivity(RessortActivity.class, ressort).setup().get();
        Fragment list = ressortActivity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(list instanceof RessortScrollFragment);
        // The list layout reuses the flip_view id for a RecyclerView, so the id alone does not
        // tell which layout is shown.
        assertTrue(list.getView().findViewById(R.id.flip_view) instanceof RecyclerView);

        // the home tutorial it scheduled, 1.5 s after the pages came
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // waitForStarted drains the queue, skipping the ressort and other intents started earlier,
        // until the tutorial intent appears.
        assertNotNull(waitForStarted(TutorialActivity.class));
    }

    @Test
    public void theFlipPageSavedAtEachPauseHoldsNoEarlierSave() throws Exception {
        openStartSection();
        EventBus.getDefault().post(new OnChangeToFlipEvent());
        waitForText("KULTUR");
        Fragment flip = mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // each pause saves the page's state, which must not hold the one saved before
        int[] sizes = new int[3];
        // Three rounds. The first save may differ because nothing was saved before it, so only the
        // second and third are compared. If each save held the previous one, the third parcel
        // would be larger than the second.
        for (int i = 0; i < sizes.length; i++) {
            mController.pause().resume();
            Parcel parcel = Parcel.obtain();
            // mState is read reflectively and written to a Parcel only to measure its size in
            // bytes. The parcel is recycled each round.
            parcel.writeParcelable((Fragment.SavedState) AppTestSupport.fieldOf(flip, "mState"), 0);
            sizes[i] = parcel.dataSize();
            parcel.recycle();
        }
        assertEquals(sizes[1], sizes[2]);
    }

    @Test
    public void theListHandsThePageTheStartJsonAndOpensWhatThePageAsksFor() throws Exception {
        // With the start list turned on before the gate, MainActivity shows StartListFragment. The
        // preference reset in setUp turns it off again for the other tests.
        GlobalSettings.getInstance(RuntimeEnvironment.getApplication()).setStartListEnabled(true);
        openGate();
        final Fragment fragment = mMain.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(fragment instanceof StartListFragment);
        final WebView webView = (WebView) fragment.getView().findViewById(R.id.webview);
        // The web view loads the start_template string resource as its URL.
        assertEquals(mMain.getString(R.string.start_template), shadowOf(webView).getLastLoadedUrl());

        // the page reports it is ready; once the data is there the fragment hands it the JSON's path
        StartWebInterface bridge = (StartWebInterface) shadowOf(webView).getJavascriptInterface("Start");
        // Calling templateReadyToLoadJSON directly takes the place of the page's script. The
        // fragment answers by evaluating JavaScript on the web view once its data has been
        // downloaded.
        bridge.templateReadyToLoadJSON();
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                String js = shadowOf(webView).getLastEvaluatedJavascript();
                return js != null && js.startsWith("addDownloadedJsonWithPath(");
            }
        }));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // Worked example: for addDownloadedJsonWithPath('/d/start.json'); the first 27 characters
        // and the last 3 (the closing quote, bracket and semicolon) are cut off, which leaves
        // /d/start.json.
        File json = new File(js.substring("addDownloadedJsonWithPath('".length(), js.length() - "');".length()));
        // The file must be the downloaded start JSON, which is recognised by its sections key.
        assertTrue(new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8).contains("\"sections\""));

        // A ressort given with a path and a title opens RessortListActivity, and both values are
        // passed through unchanged as extras.
        bridge.loadRessort("/local/ressort.json", "Sport");
        Intent ressort = AppTestSupport.nextStartedActivity();
        assertEquals(RessortListActivity.class.getName(), ressort.getComponent().getClassName());
        assertEquals("/local/ressort.json", ressort.getStringExtra("ARG_PATH"));
        assertEquals("Sport", ressort.getStringExtra("ARG_ACTIONBAR_TITLE"));

        // a ressort title the server does not have
        ShadowAlertDialog.reset();
        // The one-argument form names a ressort the server cannot serve. Instead of starting an
        // activity, the fragment shows an alert with the error text.
        bridge.loadRessort("ressort_nirgendwo_1.json");
        assertEquals("Das Ressort konnte nicht geladen werden.", RessortTest.alertMessage());

        // an article tapped: the page passes its URL, the ressort's title and path, and its paywall
        String page = new String(Files.readAllBytes(new File("src/main/assets/www/start_template.html").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(page.contains("Start.loadArticle(article.articleURL, ressort.ressortTitle || '', "
                + "ressort.ressortPath || '',\n                    article.paywallProperty || '');"));
        // The four arguments are the article file, the ressort title, the ressort path and the
        // paywall value.
        bridge.loadArticle("article_100003.json", "Politik", "ressort_politik_1.json", "plus");
        // the gate refuses; what its allowed callback runs
        ((Authenticator.OnAuthenticationFinished) AppTestSupport.fieldOf(bridge, "mAuthCallback")).onAllowed(mMain);
        ArticlePagerActivity article = Robolectric.buildActivity(ArticlePagerActivity.class,
                ArticleTest.started(ArticlePagerActivity.class)).setup().get();
        // The page that ArticleTest.loadedPage returns for index 2 must show the tapped article's
        // subtitle, and the action bar takes the ressort title passed to loadArticle.
        View header = ArticleTest.loadedPage(article, 2).getView();
        assertEquals("Landtag debattiert Schulreform",
                ((TextView) header.findViewById(R.id.subTitle)).getText().toString());
        assertEquals("Politik", article.getSupportActionBar().getTitle());
    }

    /**
     * A main-thread event still queued when a test ends leaves EventBus's main-thread poster marked
     * busy, so it would hand no later event to the main thread: each test gets a fresh EventBus.
     */
    @After
    public void resetEventBus() {
        // Clearing defaultInstance makes the next EventBus.getDefault call build a new bus, with
        // no subscribers or queued events from this test.
        AppTestSupport.resetStatic(EventBus.class, "defaultInstance");
    }

    /** A fresh MainActivity, let through the gate as a login would. */
    private void openGate() {
        // setup runs MainActivity up to resumed. The start section first asks the gate, so the
        // first activity queued must be AuthActivity.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mMain = mController.get();
        AppTestSupport.idle();
        Intent gate = AppTestSupport.nextStartedActivity();
        assertEquals(AuthActivity.class.getName(), gate.getComponent().getClassName());
        // The AuthActivity is only built, not set up. onAllowed receives mMain as the activity
        // that continues.
        Robolectric.buildActivity(AuthActivity.class, gate).get().onAllowed(mMain);
        // idle runs the main-thread work that onAllowed posted, which shows the start section.
        AppTestSupport.idle();
    }

    /** Opens the start section and waits until its tiles are shown. */
    private void openStartSection() {
        openGate();
        // Waiting for a ressort title, not just any text, means the start data has been bound into
        // the tiles and not only the layout created.
        waitForText("KULTUR");
    }

    private void waitForText(final String text) {
        // If the wait times out, the assertion message holds AppTestSupport.describe's account of
        // mMain, so the failure shows what was on screen.
        assertTrue(AppTestSupport.describe(mMain), AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return AppTestSupport.visibleTexts(mMain).contains(text);
            }
        }));
    }

    /**
     * Drains the whole started-activity queue on every poll and keeps the last intent that
     * matches. Other intents found along the way are discarded. The result of waitFor is ignored,
     * so this returns null when nothing matched in time.
     */
    private Intent waitForStarted(final Class<?> activity) {
        final Intent[] found = new Intent[1];
        AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                Intent intent;
                while ((intent = AppTestSupport.nextStartedActivity()) != null) {
                    if (intent.getComponent().getClassName().equals(activity.getName())) {
                        found[0] = intent;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** The grid's tiles. */
    private List<View> tiles() {
        // Only the grid's recycler view is searched, so this helper works only while
        // StartScrollFragment is shown.
        RecyclerView grid = (RecyclerView) mMain.findViewById(R.id.scroll_start_recycler_view);
        List<View> tiles = new ArrayList<>();
        collectTiles(grid, tiles);
        return tiles;
    }

    private View tile(String title) {
        return tile(mMain.findViewById(R.id.scroll_start_recycler_view), title);
    }

    /**
     * A missing title fails with AssertionError naming that title, which is clearer than a null
     * tile failing later.
     */
    private View tile(View parent, String title) {
        List<View> tiles = new ArrayList<>();
        collectTiles(parent, tiles);
        for (View tile : tiles) {
            // Compares with the text as displayed, so callers pass the capitalised form such as
            // POLITIK.
            if (title.equals(((TextView) tile.findViewById(R.id.ressortTitle)).getText().toString())) {
                return tile;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    /** The tiles shown (content_tile's root, a DragDropLayout) under view, in layout order. */
    private static void collectTiles(View view, List<View> tiles) {
        // isShown also checks the ancestors, so hidden subtrees and views not on screen add no
        // tiles.
        if (!view.isShown()) {
            return;
        }
        // The search stops at a tile's root, so no view inside a tile is ever counted as a second
        // tile.
        if (view instanceof DragDropLayout) {
            tiles.add(view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTiles(group.getChildAt(i), tiles);
            }
        }
    }
}
