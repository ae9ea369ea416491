/*
 * Checks how CategoriesFetcherTask merges the remote ressorts with the saved tile configuration,
 * how RessortFetcherTask fetches the special ressort, and how StartData splits parsed JSON into
 * top teaser, ressorts and topics. fetchCategories runs the task with a callback and polls until
 * the first result arrives. titles reduces a list to formatted titles, optionally filtered by
 * active state, and these titles are what the assertions compare. Every test starts from cleared
 * categories_prefs and a fresh CategoriesSettings singleton, so a configuration saved in one test
 * cannot shape another.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.utils.cache.CategoriesFetcherTask;
import com.branetra.news.utils.cache.RessortFetcherTask;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The rules the start page's data rests on: the tile configuration merge and the start data's parts. */
@RunWith(RobolectricTestRunner.class)
public class StartDataTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // the settings singleton would still hold an earlier test's preferences
        AppTestSupport.resetStatic(CategoriesSettings.class, "instance");
        // commit writes the cleared preferences synchronously, before any task reads them.
        mContext.getSharedPreferences("categories_prefs", 0).edit().clear().commit();
        // The services start after the reset and clear and before any fetch task runs.
        AppTestSupport.startStandIns();
    }

    @Test
    public void aFirstStartActivatesTheMandatoryRessortsAndAddsActionTilesAndTheSpecialRessort() {
        // No configuration is saved yet, so this is the first-start merge.
        List<Ressort> merged = fetchCategories();
        assertEquals(Arrays.asList("POLITIK", "WIRTSCHAFT", "SPORT", "KULTUR", "REGENRADAR", "LESEREPORTER", "SPEZIAL"),
                titles(merged, true));
        // the action tiles carry their art, the rain radar its page
        assertTrue(merged.get(4).isActionTile() && merged.get(4).getActionBackgroundId() != 0);
        assertEquals(mContext.getString(R.string.regenRadarUrl), merged.get(4).getActionUrl());
        assertEquals(1, merged.get(4).getActionFromActionTile());
        assertEquals(2, merged.get(5).getActionFromActionTile());
        assertTrue(merged.get(6).isSpecialRessort());
        // what was merged is what the start page reads
        assertEquals(titles(merged, true), titles(CategoriesSettings.getInstance(mContext).getConfiguration(), true));
    }

    @Test
    public void aSavedConfigurationKeepsItsChoicesAndDropsWhatIsNoLongerOffered() {
        List<Ressort> first = fetchCategories();
        // An active entry that the remote list does not offer is placed first in the saved list.
        Ressort gone = new Ressort();
        gone.setRessortPath("ressort_alt_1.json");
        gone.setRessortTitle("Alt");
        gone.setActive(true);
        List<Ressort> saved = new ArrayList<>();
        saved.add(gone);
        for (Ressort ressort : first) {
            if (ressort.getRessortTitle().equals("Sport")) {
                ressort.setActive(false);
            }
            if (!ressort.getRessortTitle().equals("Politik")) {
                saved.add(ressort);
            }
        }
        // The saved list lacks Politik and has Sport switched off.
        CategoriesSettings.getInstance(mContext).saveConfiguration(saved);

        List<Ressort> merged = fetchCategories();
        // active entries first in their saved order, Politik comes back as a new remote ressort; the
        // ressort no longer offered is gone, the switched-off ones stay off behind them
        assertEquals(Arrays.asList("WIRTSCHAFT", "KULTUR", "REGENRADAR", "LESEREPORTER", "SPEZIAL", "POLITIK"),
                titles(merged, true));
        // Sport is the only inactive entry, kept behind the active ones.
        assertEquals(Arrays.asList("SPORT"), titles(merged, false));
        // Alt was saved as active but is no longer offered, so the merge drops it.
        assertFalse(titles(merged, true).contains("ALT"));
    }

    @Test
    public void withTheSpecialRessortSwitchedOffASavedSpecialEntryIsDroppedAndTheMergeGoesOn() {
        List<Ressort> saved = new ArrayList<>(fetchCategories());
        // Politik is removed from the saved copy, so the merge must still append a new ressort
        // after dropping the special entry.
        assertEquals("Politik", saved.remove(0).getRessortTitle());
        CategoriesSettings.getInstance(mContext).saveConfiguration(saved);
        final Resources res = mContext.getResources();
        // This Resources subclass answers false for R.bool.specialressort and defers every other
        // boolean to the real resources.
        final Resources noSpecial = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override public boolean getBoolean(int id) {
                return id != R.bool.specialressort && super.getBoolean(id);
            }
        };
        // Only getResources is replaced, so the task sees the flag off while everything else comes
        // from the app context.
        List<Ressort> merged = fetchCategories(new ContextWrapper(mContext) {
            @Override public Resources getResources() {
                return noSpecial;
            }
        });
        // SPEZIAL is missing because the saved special entry was dropped, and POLITIK still
        // arrives at the end as a new ressort.
        assertEquals(Arrays.asList("WIRTSCHAFT", "SPORT", "KULTUR", "REGENRADAR", "LESEREPORTER", "POLITIK"),
                titles(merged, true));
    }

    @Test
    public void theSpecialRessortIsFetchedUnderThePathTheFetchersKnow() {
        // One-element arrays let the anonymous callback store values that the test reads
        // afterwards.
        final Ressort[] fetched = new Ressort[1];
        final boolean[] done = new boolean[1];
        // The task is executed with the path that createSpecialRessort builds, so if that path and
        // the fetcher's paths differed, no ressort or no articles would come back.
        new RessortFetcherTask(mContext, new RessortFetcherTask.Callback() {
            @Override public void oneFetched(Ressort ressort) {
                fetched[0] = ressort;
                done[0] = true;
            }

            @Override public void allFetched(List<Ressort> ressorts) {
            }
        }, true).execute(CategoriesFetcherTask.createSpecialRessort(mContext).getRessortPath());
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return done[0];
            }
        }));
        assertNotNull(fetched[0]);
        assertEquals("Spezial", fetched[0].getRessortTitle());
        // A non-empty article list shows that the path led to real data.
        assertFalse(fetched[0].getArticles().isEmpty());
    }

    @Test
    public void startDataSeparatesTheTopTeaserFromTheRessortsAndTopics() {
        // The TopTeaser entry sits between the other two ressorts in the JSON.
        StartData data = new Gson().fromJson("{\"ressorts\":["
                + "{\"ressortTitle\":\"Politik\",\"ressortPath\":\"p\",\"articles\":[{\"title\":\"a\"}]},"
                + "{\"ressortTitle\":\"TopTeaser\",\"ressortPath\":\"topteaser\",\"articles\":[{\"title\":\"t\"}]},"
                + "{\"ressortTitle\":\"Leer\",\"ressortPath\":\"l\",\"articles\":[]}],"
                + "\"searchItems\":[{\"searchItem\":\"Hafen\",\"articles\":[]}]}", StartData.class);
        // The top teaser is returned on its own and is left out of getRessorts.
        assertEquals("topteaser", data.getTopTeasers().getRessortPath());
        assertEquals(Arrays.asList("POLITIK", "LEER"), titles(data.getRessorts(), null));
        // Leer has an empty article list, so only Politik counts as a ressort with articles.
        assertEquals(Arrays.asList("POLITIK"), titles(data.getRessortsWithArticles(), null));
        assertEquals("Hafen", data.getTopics().get(0).getSearchItem());
        // without ressorts there is no top teaser and nothing to show
        StartData empty = new Gson().fromJson("{}", StartData.class);
        // JSON without any fields gives a null top teaser but empty lists, not null ones.
        assertNull(empty.getTopTeasers());
        assertTrue(empty.getRessorts().isEmpty() && empty.getTopics().isEmpty());
    }

    /** Runs the task as the start page does and waits for its result. */
    private List<Ressort> fetchCategories() {
        return fetchCategories(mContext);
    }

    private List<Ressort> fetchCategories(Context context) {
        // A list of lists records whether the callback ran at all; only the first delivery is
        // returned.
        final List<List<Ressort>> result = new ArrayList<>();
        new CategoriesFetcherTask(context, new CategoriesFetcherTask.Callback() {
            @Override public void fetched(List<Ressort> ressorts) {
                result.add(ressorts);
            }
        }).execute();
        // The task delivers its result asynchronously, so the test polls until the callback has
        // added it.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return !result.isEmpty();
            }
        }));
        return result.get(0);
    }

    /** The titles of the active (or inactive) entries in order; all when active is null. */
    private static List<String> titles(List<Ressort> ressorts, Boolean active) {
        // active is a Boolean so that null can mean no filter; it is unboxed only after the null
        // check passes.
        List<String> titles = new ArrayList<>();
        for (Ressort ressort : ressorts) {
            if (active == null || ressort.isActiveRessort() == active) {
                titles.add(ressort.getFormatedRessortTitle());
            }
        }
        return titles;
    }
}
