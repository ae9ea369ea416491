package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.branetra.news.model.Ressort;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.cache.RessortFetcherTask;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The rules the ressort lists rest on: fetching by path, the cache, parsing and titles. */
@RunWith(RobolectricTestRunner.class)
public class RessortDataTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.startStandIns();
    }

    @Test
    public void theFetcherJobNamesTheServersFileFromThePathAndKeepsThatName() {
        // a bare name becomes ressort_<name>_1.json
        Ressort sport = fetch("sport", Priority.MID);
        assertEquals("Sport", sport.getRessortTitle());
        assertEquals("ressort_sport_1.json", sport.getRessortPath());
        // a file name gets only the prefix; a full name stays
        assertEquals("Neue Radwege für die Innenstadt", fetch("politik_2.json", Priority.MID).getArticles().get(0).getTitle());
        assertEquals("ressort_politik_2.json", fetch("ressort_politik_2.json", Priority.MID).getRessortPath());
        // no such file, no cached copy
        assertNull(fetch("nichtda", Priority.MID));
    }

    @Test
    public void aFreshCachedCopyIsServedWithoutAskingOnlyAtHighPriority() throws IOException {
        // A first fetch fills the cache and names the local file.
        File cached = new File(fetch("kultur", Priority.MID).getLocalPath());
        Ressort changed = new Gson().fromJson(read(cached), Ressort.class);
        changed.setRessortTitle("Aus dem Cache");
        // The cached copy is rewritten with a different title, so a later result shows where it
        // came from.
        write(cached, new Gson().toJson(changed));

        // The edited title proves that HIGH priority served the fresh copy without asking the
        // server.
        assertEquals("Aus dem Cache", fetch("kultur", Priority.HIGH).getRessortTitle());
        // a cached copy older than the server's file: a lower priority asks the server (which
        // answers it, as the copy is older) and caches the answer
        assertTrue(cached.setLastModified(24L * 3600 * 1000));
        assertEquals("Kultur", fetch("kultur", Priority.MID).getRessortTitle());
        // HIGH now serves the copy the MID fetch refreshed.
        assertEquals("Kultur", fetch("kultur", Priority.HIGH).getRessortTitle());
    }

    @Test
    public void theFetcherTaskReportsEachRessortAndThenAllInTheirOrder() {
        final List<Ressort> each = new ArrayList<>();
        final List<List<Ressort>> all = new ArrayList<>();
        new RessortFetcherTask(mContext, new RessortFetcherTask.Callback() {
            @Override
            public void oneFetched(Ressort ressort) {
                each.add(ressort);
            }

            @Override
            public void allFetched(List<Ressort> ressorts) {
                all.add(ressorts);
            }
        }, false).execute("wirtschaft", "nichtda", "ressort_umland_1.json");
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // allFetched comes last, so its arrival means every oneFetched call is done.
                return !all.isEmpty();
            }
        }));
        assertEquals(3, each.size());
        assertEquals("Wirtschaft", each.get(0).getRessortTitle());
        // A failed fetch is reported as null in its slot, so positions still match the input
        // order.
        assertNull(each.get(1));
        assertEquals("Umland", each.get(2).getRessortTitle());
        // The final list holds the same ressorts in the same order as the single reports.
        assertEquals(each, all.get(0));
    }

    @Test
    public void aParsedRessortCrossesAnIntentWithItsArticlesAndPaging() {
        Ressort politik = fetch("politik", Priority.MID);
        // The first page has three articles and points to page 2 for paging.
        assertEquals(3, politik.getArticles().size());
        assertEquals("ressort_politik_2.json", politik.getNextResultURL());
        assertEquals("standin_ivw_politik", politik.getTags().getIVWTag());
        assertEquals("free", politik.getC1json().getEntitlement());

        Parcel parcel = Parcel.obtain();
        politik.writeToParcel(parcel, 0);
        // The read position must be rewound before the parcel is read back.
        parcel.setDataPosition(0);
        Ressort copy = Ressort.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("ressort_politik_1.json", copy.getRessortPath());
        assertEquals("Politik", copy.getRessortTitle());
        assertEquals("ressort_politik_2.json", copy.getNextResultURL());
        assertEquals(politik.getLocalPath(), copy.getLocalPath());
        assertEquals("Landtag debattiert Schulreform", copy.getArticles().get(2).getTitle());
        assertEquals("politik", copy.getC1json().getChannel());
        // the tags stay behind: the ressort screens look them up by path
        assertNull(copy.getTags());
    }

    @Test
    public void formattedTitlesAreTrimmedUpperCaseOnOneLineAndKept() {
        Ressort ressort = new Ressort(" Gastro-\n  Tipps  ", null, null);
        // The newline and the spaces after it collapse to one space, and the ends are trimmed.
        assertEquals("GASTRO- TIPPS", ressort.getFormatedRessortTitle());
        // worked out once
        ressort.setRessortTitle("Politik");
        assertEquals("GASTRO- TIPPS", ressort.getFormatedRessortTitle());
        // one name keeps its spelling; no title gives an empty one
        assertEquals("ZiSH", new Ressort("ZiSH", null, null).getFormatedRessortTitle());
        assertEquals("", new Ressort(null, null, null).getFormatedRessortTitle());
        Ressort topic = new Ressort();
        // The search item is trimmed and upper-cased: " hafen " gives "HAFEN".
        topic.setSearchItem(" hafen ");
        assertEquals("HAFEN", topic.getFormattedSearchName());
        // the top teaser is known by its title in any case
        assertTrue(new Ressort(" TopTeaser ", null, null).isTopTeaser());
        assertFalse(new Ressort("Politik", null, null).isTopTeaser());
    }

    private Ressort fetch(String path, int priority) {
        // getRessort runs the fetch synchronously on the test thread.
        return new RessortFetcherJob(path, priority, mContext).getRessort();
    }

    private static String read(File file) throws IOException {
        // Reads the whole file as UTF-8 text.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
