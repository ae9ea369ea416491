package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.branetra.auth.activity.AuthActivity;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.ressort.AvailableRessortsManager;
import com.branetra.news.modules.ressort.flip.LoaderCallback;
import com.branetra.news.modules.ressort.flip.RessortActivity;
import com.branetra.news.modules.ressort.list.RessortListActivity;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;

import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The ressort article lists: RessortActivity, RessortListActivity and the gastro section. */
@RunWith(RobolectricTestRunner.class)
public class RessortTest {

    /**
     * Marker for a row that shows an ad, not an article title.
     */
    private static final String AD = "(ad)";
    /**
     * Each ressort list begins with its ad row, before the articles.
     */
    private static final List<String> GASTRO = Arrays.asList(AD, "Das beste Fischbrötchen am Hafen",
            "Neues Café in der Altstadt", "Biergarten öffnet die Saison");
    private static final List<String> POLITIK_1 = Arrays.asList("Stadtrat beschließt neuen Haushalt",
            "Eilmeldung: Bürgermeisterin tritt zurück", "Landtag debattiert Schulreform");
    private static final List<String> POLITIK_2 = Arrays.asList("Neue Radwege für die Innenstadt",
            "Wahlbeteiligung soll steigen");

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.startStandIns();
        // Clears EventBus's default instance, so subscribers from earlier tests cannot receive
        // this test's events.
        AppTestSupport.resetStatic(EventBus.class, "defaultInstance");
        // what the start page has downloaded before a ressort opens: the ressorts with their ad
        // and IVW tags
        AvailableRessortsManager.getInstance().download();
    }

    /** GlobalSettings is a singleton that outlives the test: the list setting goes back off. */
    @After
    public void tearDown() {
        GlobalSettings.getInstance(mContext).setStartListEnabled(false);
    }

    @Test
    public void behindTheGateTheGastroSectionFetchesTheGastroRessortAndListsIt() {
        // a ressort shown before leaves its path in the application's state
        openRessort(ressortIntent(RessortActivity.class, MainActivity.ARG_RESSORT_PATH, "politik"));

        Intent intent = gastroSectionBehindTheGate();
        // With list mode off, the gastro section opens RessortActivity with a parcelled Ressort.
        assertEquals(RessortActivity.class.getName(), intent.getComponent().getClassName());
        Ressort ressort = intent.getParcelableExtra(MainActivity.ARG_RESSORT);
        // The path carries the full server file name, not the bare section name.
        assertEquals("ressort_gastro_1.json", ressort.getRessortPath());
        RessortActivity activity = openRessort(intent);
        assertEquals("Gastro-Tipps", activity.getSupportActionBar().getTitle());
        assertEquals(GASTRO, rowTitles(activity));

        // the refresh menu reloads this ressort by its path, and only this one
        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        waitForLoadingOverlayGone(activity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // No alert, or a dismissed one, means the reload did not fail.
        assertTrue("no alert", alert == null || !alert.isShowing());
        assertEquals(GASTRO, rowTitles(activity));
    }

    @Test
    public void theListModeOpensTheRessortByPathOrFromItsLocalFile() {
        // List mode on: the same section now opens RessortListActivity with the path as a string
        // extra.
        GlobalSettings.getInstance(mContext).setStartListEnabled(true);
        Intent intent = gastroSectionBehindTheGate();
        assertEquals(RessortListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ressort_gastro_1.json", intent.getStringExtra(MainActivity.ARG_RESSORT_PATH));
        RessortActivity activity = openRessort(intent);
        assertEquals("Gastro-Tipps", activity.getSupportActionBar().getTitle());
        assertEquals(GASTRO, rowTitles(activity));

        // the web start list hands over the local file of a fetched ressort
        String localPath = new RessortFetcherJob("umland", Priority.MID, mContext).getRessort().getLocalPath();
        // The builder starts the activity, which nextStartedActivity then picks up.
        RessortListActivity.openLocalRessort(localPath).withActionBarTitle("Umland").now(mContext);
        intent = AppTestSupport.nextStartedActivity();
        assertEquals(localPath, intent.getStringExtra(RessortListActivity.ARG_PATH));
        activity = openRessort(intent);
        assertEquals("Umland", activity.getSupportActionBar().getTitle());
        // A local file is also listed with the ad row first.
        assertEquals(Arrays.asList(AD, "Dorffest im Nordkreis", "Neue Buslinie ins Umland"), rowTitles(activity));
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndARefreshReloadsBothInOrder() {
        final RessortActivity activity = openRessort(
                ressortIntent(RessortActivity.class, MainActivity.ARG_RESSORT_PATH, "politik"));
        List<String> firstPage = new ArrayList<>();
        firstPage.add(AD);
        firstPage.addAll(POLITIK_1);
        assertEquals(firstPage, rowTitles(activity));

        final RecyclerView list = list(activity);
        // Scrolling far past the end triggers loading of page 2.
        list.scrollBy(0, 10000);
        assertTrue("the next page arrives", AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // 6 rows is 1 ad, 3 articles from page 1 and 2 from page 2.
                return list.getAdapter().getItemCount() == 6;
            }
        }));
        List<String> bothPages = new ArrayList<>(firstPage);
        bothPages.addAll(POLITIK_2);
        assertEquals(bothPages, rowTitles(activity));

        shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
        waitForLoadingOverlayGone(activity);
        // After the refresh both pages are back, in their original order.
        assertEquals(bothPages, rowTitles(activity));
    }

    @Test
    public void behindTheGateATappedArticleOpensAtItsPositionInTheRessort() {
        Intent tile = ressortIntent(RessortActivity.class, MainActivity.ARG_RESSORT_PATH, "sport");
        tile.putExtra(MainActivity.ARG_ACTIONBAR_TITLE, "Sport");
        RessortActivity activity = openRessort(tile);
        RecyclerView list = list(activity);
        // row 0 is the ad, row 2 the second article
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        row.performClick();
        AppTestSupport.idle();
        // The tap only reaches the gate; without a login it opens nothing.
        assertNull("the gate refuses: nothing opens", AppTestSupport.nextStartedActivity());

        // what the gate's allowed callback runs
        LoaderCallback fragment = (LoaderCallback) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer);
        // The row's tag is the article index: adapter position 2 minus the ad row gives 1.
        fragment.loadArticle((Integer) row.getTag(), activity, false);
        Intent intent = AppTestSupport.nextStartedActivity();
        assertEquals(ArticlePagerActivity.class.getName(), intent.getComponent().getClassName());
        // Position 1 is the second article, "Das Derby im Video".
        assertEquals(1, intent.getIntExtra("EXTRA_POSITION", -1));
        Ressort ressort = intent.getParcelableExtra("EXTRA_RESSORT");
        assertEquals("ressort_sport_1.json", ressort.getRessortPath());
        assertEquals("Das Derby im Video", ressort.getArticles().get(1).getTitle());
        assertEquals("Sport", intent.getStringExtra("EXTRA_ACTIONBAR_TITLE"));
    }

    @Test
    public void aRessortThatCannotBeLoadedShowsTheDownloadFailedAlert() {
        // a path the server does not have, answered before the screen resumes (jobs not held)
        RessortListActivity.openRessort("ressort_nirgendwo_1.json").now(mContext);
        ActivityController<RessortListActivity> early = Robolectric.buildActivity(
                RessortListActivity.class, AppTestSupport.nextStartedActivity()).create();
        // The failed answer is handled before start, so the screen must still show the alert once
        // resumed.
        AppTestSupport.settle();
        early.start().postCreate(null).resume().visible();
        assertEquals("Das Ressort konnte nicht geladen werden.", alertMessage());

        // while offline
        ShadowAlertDialog.reset();
        // No active network counts as offline, which adds the offline sentence to the alert.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        final RessortActivity activity = start(RessortActivity.class,
                ressortIntent(RessortActivity.class, MainActivity.ARG_RESSORT_PATH, "nichtda"));
        assertEquals("Das Ressort konnte nicht geladen werden. Ihr Gerät ist offline.", alertMessage());
        // A failed load leaves the list with no rows.
        assertEquals(0, list(activity).getChildCount());

        // a local file that cannot be read
        ShadowAlertDialog.reset();
        // A local path that does not exist fails in the same way as a missing server file.
        start(RessortListActivity.class,
                ressortIntent(RessortListActivity.class, RessortListActivity.ARG_PATH, "/nicht/da.json"));
        assertEquals("Das Ressort konnte nicht geladen werden.", alertMessage());
    }

    /** MainActivity's gastro section, refused by the gate and then allowed on the login screen. */
    private Intent gastroSectionBehindTheGate() {
        // Started with no intent, as the launcher would start it.
        MainActivity main = start(MainActivity.class, null);
        AppTestSupport.idle();
        // the start section's login screen
        assertNotNull(AppTestSupport.nextStartedActivity());
        // The gastro section also goes through the gate and opens a new login screen.
        main.onNavigationDrawerItemSelected(NavigationItems.SECTION_GASTRO);
        Intent login = AppTestSupport.nextStartedActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
        // onAllowed with the main activity is what a successful login on this screen calls.
        start(AuthActivity.class, login).onAllowed(main);
        final Intent[] next = new Intent[1];
        // The gastro screen starts asynchronously, so the started activities are polled until one
        // appears.
        assertTrue("the gastro screen opens", AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                next[0] = AppTestSupport.nextStartedActivity();
                return next[0] != null;
            }
        }));
        return next[0];
    }

    /**
     * On a device a screen is created and resumed in one launch step, before a fetch it queued can
     * answer; Robolectric runs the main looper between the steps, so the app's jobs are held until
     * the screen is resumed (a result posted before the fragment registers on EventBus is lost).
     */
    private <T extends Activity> T start(Class<T> activity, Intent intent) {
        JobManager jobs = CustomApplication.getInstance().getJobManager();
        jobs.stop();
        // setup() runs create through resume with the jobs held, as a device does in one launch
        // step.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        // Restarting lets the held fetches run and answer the now-registered fragment.
        jobs.start();
        return started;
    }

    private Intent ressortIntent(Class<? extends Activity> activity, String key, String value) {
        Intent intent = new Intent(mContext, activity);
        intent.putExtra(key, value);
        return intent;
    }

    /** Starts the ressort screen and waits until its list shows rows. */
    private RessortActivity openRessort(Intent intent) {
        // RessortListActivity extends RessortActivity, so the class is picked by the intent's
        // component name.
        Class<? extends RessortActivity> screen = RessortListActivity.class.getName().equals(
                intent.getComponent().getClassName()) ? RessortListActivity.class : RessortActivity.class;
        final RessortActivity activity = start(screen, intent);
        assertTrue("the list shows rows", AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Rows appear only after the fetch answers, so the wait covers the download.
                return list(activity).getChildCount() > 0;
            }
        }));
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.flip_view);
    }

    /** The title of each row of the list, scrolling through it; ad rows as AD. */
    private static List<String> rowTitles(Activity activity) {
        RecyclerView list = list(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // The RecyclerView binds only rows near the visible area, so each is scrolled to and
            // laid out before its view holder is read.
            list.scrollToPosition(i);
            AppTestSupport.idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView title = (TextView) row.findViewById(R.id.ressort_title);
            // A FrameLayout row without a title view counts as an ad.
            titles.add(title == null && row instanceof FrameLayout ? AD : title.getText().toString());
        }
        // Scrolls back to the top, so later clicks and scrolls start from row 0.
        list.scrollToPosition(0);
        AppTestSupport.idle();
        return titles;
    }

    private static void waitForLoadingOverlayGone(final DialogActionBarActivity activity) {
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // The overlay is the activity's mLoadingDialog; null means it was dismissed.
                return activity.mLoadingDialog == null;
            }
        }));
        // Lets the list bind what the finished load delivered.
        AppTestSupport.idle();
    }

    static String alertMessage() {
        // Waits for the latest alert to be showing, then returns its message trimmed; other tests
        // in the package reuse it.
        assertTrue("an alert shows", AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing();
            }
        }));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim();
    }
}
