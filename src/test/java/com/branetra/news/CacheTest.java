/*
 * Checks the article cache under Robolectric. It covers the cleanup alarm that MainActivity sets
 * and the DeletionService it fires, and how Cache names, reads and times cached files. It also
 * covers how CachePreferences records paths, favourites and read marks, and the SQL statements of
 * two database schemas. setUp calls AppTestSupport.freshCaches and startStandIns before each test.
 * Robolectric only queues the services the app starts, so runStartedServices drains that queue and
 * runs SettingsService and DeletionService on the test thread wherever a step needs their work.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.branetra.news.model.db.CachedItemsSchema;
import com.branetra.news.model.db.NewsDatabaseHelper;
import com.branetra.news.model.db.TrackingInfoSchema;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.services.DeletionService;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;


/** The cache: the daily cleanup, and the key and file rules of Cache and CachePreferences. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix of an article URI under the REST client's base URL; the favourite and cleanup checks
     * key files by full URIs built from it.
     */
    private static final String ARTICLES = NewsCloudRESTClient.BASE_URL + "/articles/";
    /**
     * 24L makes the product a long, so multiples such as 6 * DAY are computed in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshCaches();
        AppTestSupport.startStandIns();
    }

    @Test
    public void theDailyCleanupDeletesAnOldCachedFileAndKeepsAFavouriteAndANewOne() throws Throwable {
        // setup takes MainActivity through create, start and resume, and the cleanup alarm must be
        // registered by then.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlarmManager alarmManager = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // The alarm is found by the component of its saved PendingIntent rather than by position,
        // since other alarms may be scheduled; the last match is kept.
        for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarmManager).getScheduledAlarms()) {
            Intent intent = shadowOf(scheduled.operation).getSavedIntent();
            if (DeletionService.class.getName().equals(intent.getComponent().getClassName())) {
                alarm = scheduled;
            }
        }
        assertNotNull("MainActivity sets the cleanup alarm", alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        // three articles in the cache, one a favourite (which also writes the favourites ressort)
        Cache cache = Cache.getInstance(mApp);
        for (String nodeId : new String[] {"100001", "100002", "100003"}) {
            // onRun executes each job directly on this thread, fetching the article into the
            // cache.
            new ArticleFetcherJob("article_" + nodeId + ".json", Priority.MID, 0, mApp).onRun();
        }
        CachePreferences.getInstance(mApp).markAsFavourite(mApp, ARTICLES + "article_100001.json");
        // markAsFavourite queues SettingsService; running it here makes the favourites ressort
        // file exist before the file times are changed.
        runStartedServices();
        File favourite = cache.getFileFromCache(ARTICLES + "article_100001.json");
        File old = cache.getFileFromCache(ARTICLES + "article_100002.json");
        File young = cache.getFileFromCache(ARTICLES + "article_100003.json");
        File favourites = cache.getFileFromCache(mApp.getString(R.string.titleFavourites));
        // Six days old must be past the cleanup's cutoff and four days within it, so only the
        // unmarked six-day article should go.
        long sixDaysAgo = System.currentTimeMillis() - 6 * DAY;
        assertTrue(favourite.setLastModified(sixDaysAgo));
        assertTrue(old.setLastModified(sixDaysAgo));
        assertTrue(favourites.setLastModified(sixDaysAgo));
        assertTrue(young.setLastModified(System.currentTimeMillis() - 4 * DAY));

        // fireAlarm only queues the DeletionService start; runStartedServices then runs it.
        shadowOf(alarmManager).fireAlarm(alarm);
        runStartedServices();

        assertFalse(old.exists());
        // The record goes with the file, so getFileFromCache returns null rather than a stale
        // path.
        assertNull(cache.getFileFromCache(ARTICLES + "article_100002.json"));
        assertTrue(favourite.exists());
        assertTrue(young.exists());
        // the favourites page's ressort stays with its favourites
        assertNotNull(cache.getFileFromCache(mApp.getString(R.string.titleFavourites)));
    }

    @Test
    public void theCacheKeysAFileByTheHashOfItsUriAndTakesTinyOrMissingFilesAsAbsent() {
        Cache cache = Cache.getInstance(mApp);
        CachePreferences preferences = CachePreferences.getInstance(mApp);
        String uri = NewsCloudRESTClient.BASE_URL + "/ressorts/ressort_sport_1.json";

        // writeToCache returns the path of the file it wrote, named by the MD5 of the URI plus
        // .cache, and records that path in CachePreferences.
        String path = cache.writeToCache(uri, "{\"ressortTitle\":\"Sport\"}");
        assertEquals(MiscUtils.md5(uri) + ".cache", new File(path).getName());
        assertEquals(path, preferences.getLocalPath(uri));
        // the first recorded path stays; a rewrite replaces the content under the same key
        preferences.markAsDownloaded(uri, "/elsewhere.cache");
        assertEquals(path, cache.writeToCache(uri, "{\"ressortTitle\":\"Sport 2\"}"));
        assertEquals(path, preferences.getLocalPath(uri));
        // readData returns the new content from that same file.
        assertEquals("{\"ressortTitle\":\"Sport 2\"}", cache.readData(uri));

        // ten bytes or less count as no file, as do a deleted file and an unknown uri
        cache.writeToCache(uri, "{\"a\":\"b\"}");
        // {"a":"b"} is 9 bytes, below the limit, so both getFileFromCache and readData treat it as
        // absent.
        assertNull(cache.getFileFromCache(uri));
        assertNull(cache.readData(uri));
        // The longer content is written back first, so the null that follows comes from the
        // deletion and not from the size.
        cache.writeToCache(uri, "{\"ressortTitle\":\"Sport\"}");
        assertTrue(new File(path).delete());
        // getLastModified reports -1 once the file is gone.
        assertEquals(-1L, cache.getLastModified(uri));
        assertNull(cache.getFileFromCache(NewsCloudRESTClient.BASE_URL + "/ressorts/ressort_unbekannt_1.json"));
        // a download the server refuses is no file and is not recorded
        String missing = NewsCloudRESTClient.BASE_URL + "/images/unbekannt.png";
        // The overload without content downloads the URI itself; a refused download returns null
        // and leaves no recorded path.
        assertNull(cache.writeToCache(missing));
        assertEquals("", preferences.getLocalPath(missing));

        // a cached copy is fresh for the given minutes plus one
        long now = System.currentTimeMillis();
        // With 5 minutes the limit is 6 minutes, 360000 ms: 330000 ms ago (5.5 minutes) is fresh,
        // 390000 ms ago (6.5 minutes) is not.
        assertTrue(cache.lastModificationWithinMinutes(5, now - 330000));
        assertFalse(cache.lastModificationWithinMinutes(5, now - 390000));
    }

    @Test
    public void favouritesAreKeptAsHashedUrisAndTheCleanupDeletesOnlyFilesOlderThanItsCutoff() {
        Cache cache = Cache.getInstance(mApp);
        CachePreferences preferences = CachePreferences.getInstance(mApp);
        String url = ARTICLES + "article_100003.json";

        // Favourites are stored under the MD5 of the URL, so both the URL and its hash find the
        // mark.
        assertFalse(preferences.isFavourite(url));
        assertTrue(preferences.markAsFavourite(mApp, url));
        // a name ending in json is hashed first; any other is taken as a hashed key, as the cleanup passes it
        assertTrue(preferences.isFavourite(url));
        assertTrue(preferences.isFavourite(MiscUtils.md5(url)));
        // markAsFavourite also queues SettingsService with the favourites' hashes as a string-list
        // extra; the intent is read from the queue without running it.
        Intent store = shadowOf(mApp).getNextStartedService();
        assertEquals(SettingsService.class.getName(), store.getComponent().getClassName());
        assertTrue(store.getStringArrayListExtra("com.branetra.news.utils.cache.extra.FAVOURITES").contains(MiscUtils.md5(url)));
        assertTrue(preferences.removeFavouritesMark(mApp, url));
        assertFalse(preferences.isFavourite(url));
        // removing what is not marked reports false
        assertFalse(preferences.removeFavouritesMark(mApp, url));

        // only files modified before the cutoff go, with their entries; read marks stay
        String keptUri = ARTICLES + "article_100101.json";
        String goneUri = ARTICLES + "article_100102.json";
        File kept = new File(cache.writeToCache(keptUri, "{\"articleNodeId\":\"100101\"}"));
        File gone = new File(cache.writeToCache(goneUri, "{\"articleNodeId\":\"100102\"}"));
        // The cutoff is rounded down to whole seconds because file systems may keep times only to
        // the second. kept sits exactly on it and gone one second before, so only files strictly
        // older are removed.
        long cutoff = (System.currentTimeMillis() / 1000 - 3600) * 1000;
        assertTrue(kept.setLastModified(cutoff));
        assertTrue(gone.setLastModified(cutoff - 1000));
        // The read timestamp is stored apart from the download record, and it is checked after the
        // deletion.
        preferences.markAsRead(goneUri, 1234L);
        // deleteAllNoFavourites takes the cutoff in milliseconds and removes the file and the
        // recorded path of each non-favourite older than it.
        preferences.deleteAllNoFavourites(cutoff);
        assertTrue(kept.exists());
        assertFalse(gone.exists());
        assertEquals("", preferences.getLocalPath(goneUri));
        assertEquals(1234L, preferences.getTimeStampLastReaded(goneUri));
    }

    @Test
    public void theSchemasStatementsStoreAndDeleteRows() {
        // The app's helper opens a writable database in Robolectric's SQLite with the schema
        // tables in place.
        SQLiteDatabase db = new NewsDatabaseHelper(mApp).getWritableDatabase();
        SQLiteStatement track = db.compileStatement(TrackingInfoSchema.SQL_INSERT_ALL);
        // One string per placeholder of SQL_INSERT_ALL, in column order; a count that does not fit
        // the statement makes binding fail.
        track.bindAllArgsAsStrings(new String[] {"view", "http://x", "1", "1", "2", "1", "o1", "9.5", "1.5", "0", "[]"});
        long tracked = track.executeInsert();
        // SQL_DELETE_BY_ID takes the row id that executeInsert returned as its only argument.
        db.execSQL(TrackingInfoSchema.SQL_DELETE_BY_ID, new Object[] {tracked});
        assertEquals(0, DatabaseUtils.queryNumEntries(db, TrackingInfoSchema.TABLE_NAME, "_id=?", new String[] {"" + tracked}));

        SQLiteStatement cached = db.compileStatement(CachedItemsSchema.SQL_INSERT_ALL);
        cached.bindAllArgsAsStrings(new String[] {"/a.cache", "http://a", "0", "1", ""});
        long first = cached.executeInsert();
        // Running the compiled statement twice with the same bindings inserts two rows with
        // different ids, so the test can show that a delete by id removes only one.
        long second = cached.executeInsert();
        db.execSQL(CachedItemsSchema.SQL_DELETE_BY_ID, new Object[] {first});
        assertEquals(0, DatabaseUtils.queryNumEntries(db, CachedItemsSchema.TABLE_NAME, "_id=?", new String[] {"" + first}));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, CachedItemsSchema.TABLE_NAME, "_id=?", new String[] {"" + second}));
        // SQL_DELETE_ALL_ITEMS takes no arguments and empties the table.
        db.execSQL(CachedItemsSchema.SQL_DELETE_ALL_ITEMS);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, CachedItemsSchema.TABLE_NAME));
        db.close();
    }

    /** Runs the services the app started (the cleanup, SettingsService), as the system would. */
    private static void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so a service started while another runs is handled too;
        // starts of any other service are taken off the queue and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (SettingsService.class.getName().equals(name)) {
                // create, handleIntent and destroy run onHandleIntent synchronously on the test
                // thread.
                Robolectric.buildIntentService(SettingsService.class, intent).create().handleIntent().destroy();
            } else if (DeletionService.class.getName().equals(name)) {
                Robolectric.buildIntentService(DeletionService.class, intent).create().handleIntent().destroy();
            }
        }
    }
}
