/*
 * Drives SearchActivity under Robolectric with the same ACTION_SEARCH intent and
 * SearchManager.QUERY extra that the action bar's search view sends, then reads the screen back
 * through small helpers: resultText, rowTitles and searchField. Expected hits are not fixed in the
 * test. standInSearchTitles reads them from the search URL under
 * CommonUriUtils.getNewscloudServerUri() and passes them through Filter.filterString, so the test
 * compares against whatever that server answers. Two tests use reflection to swap the private
 * static INSTANCE of NewsNC2RESTClient for a Retrofit client aimed at a dead or local port, and a
 * finally block restores the saved client. The CategoriesSettings singleton is reset both before
 * and after every test.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartData;
import com.branetra.news.model.providers.SearchNewsSuggestionsProvider;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.categories.topics.MyTopicsActivity;
import com.branetra.news.modules.search.SearchActivity;
import com.branetra.news.utils.CommonUriUtils;
import com.branetra.news.utils.network.NewsNC2RESTClient;
import com.branetra.news.utils.text.Filter;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The search screen, recent queries, topics taken from a search, and the text filter of the hits. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The Robolectric application of the running test, used to build intents, to query the content
     * resolver and to obtain the settings singleton.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before the singleton reset and before any activity is built, so whatever it starts
        // is in place when SearchActivity first searches.
        AppTestSupport.startStandIns();
        // the settings singleton outlives a test's application: start on this test's preferences
        AppTestSupport.resetStatic(CategoriesSettings.class, "instance");
    }

    @After
    public void tearDown() throws Exception {
        // Reset again after the test, so a configuration saved here (as in the topic tests) cannot
        // reach the next test through the static field.
        AppTestSupport.resetStatic(CategoriesSettings.class, "instance");
    }

    @Test
    public void aQueryFromTheActionBarListsTheStandInsMatches() throws Exception {
        // searchFor has already waited for a visible result line and a hidden progress view, so
        // the assertions below read a finished search.
        SearchActivity activity = searchFor("Hafen").get();
        assertEquals("Treffer zu „Hafen“", resultText(activity));
        // one row per hit of the stand-in's search, in its order, below the search field
        List<String> expected = standInSearchTitles("Hafen");
        // Without this check the test could pass with no hits, because two empty lists are equal.
        assertFalse(expected.isEmpty());
        assertEquals(expected, rowTitles(activity));
        // The query handed in through the intent is also written into the search field.
        assertEquals("Hafen", searchField(activity).getText().toString());
    }

    @Test
    public void theSearchFieldSearchesATypedQueryAndSaysWhenNothingIsFound() {
        // the search screen without a query: empty field, no hits
        SearchActivity activity = searchFor("").get();
        EditText field = searchField(activity);
        assertEquals("", field.getText().toString());
        // the keyboard's search key on an empty field starts nothing
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // a search would show the loading view at once
        assertEquals("", resultText(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // Setting text and then firing IME_ACTION_SEARCH starts a real search this time, because
        // the field is no longer empty.
        field.setText("Quargelbrot");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitForResult(activity);
        // A search without hits still shows the result line, worded as a not-found message, and
        // the list keeps only its header.
        assertEquals("Keine Treffer zu „Quargelbrot“ gefunden", resultText(activity));
        assertTrue(rowTitles(activity).isEmpty());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aFailedSearchSaysSoInADialogAndListsNothing() throws Exception {
        // the search service cannot be reached (nothing listens on port 1)
        Field client = NewsNC2RESTClient.class.getDeclaredField("INSTANCE");
        // INSTANCE is private, so reflection opens it before the swap.
        client.setAccessible(true);
        // Read before the swap so that serving holds the client the app normally uses, ready for
        // the finally block.
        Object serving = NewsNC2RESTClient.getInstance(mContext.getResources());
        // Built like the app's client, with a Gson converter and the News interface, so only the
        // base URL differs.
        client.set(null, new Retrofit.Builder().baseUrl("http://127.0.0.1:1/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(NewsNC2RESTClient.News.class));
        try {
            SearchActivity activity = searchFor("Hafen").get();
            // The error dialog appears asynchronously, so the test polls ShadowAlertDialog for the
            // latest dialog instead of checking once.
            assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null;
                }
            }));
            // The expected message ends with a space, and the comparison is exact.
            assertEquals("Die Suche konnte nicht geladen werden. ",
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // The failure also ends the search with the not-found line instead of leaving the
            // screen loading.
            assertEquals("Keine Treffer zu „Hafen“ gefunden", resultText(activity));
            assertTrue(rowTitles(activity).isEmpty());
        } finally {
            // Restored in finally, so a failed assertion cannot leave the unreachable client in
            // the static field for later tests in the same JVM.
            client.set(null, serving);
        }
    }

    @Test
    public void theSearchFieldClearsAndBackClosesTheScreenOnlyWithText() {
        SearchActivity activity = searchFor("Hafen").get();
        EditText field = searchField(activity);
        // a query handed in shows without the clear button, typing in the focused field shows it
        assertNull(field.getCompoundDrawables()[2]);
        field.requestFocus();
        field.append("s");
        assertNotNull(field.getCompoundDrawables()[2]);
        // a tap on the button empties the field
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getWidth() - 1, 1, 0));
        assertEquals("", field.getText().toString());
        assertNull(field.getCompoundDrawables()[2]);
        // Back on the empty field keeps the screen, Back with text closes it
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        field.setText("Hafen");
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aSubmittedQueryIsOfferedAsRecentQuery() {
        // The controller is not kept, because only the recent query the submission saves matters
        // here.
        searchFor("Hafen");
        // the action bar's search view asks the provider with the searchable's selection " ?"
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Saving the recent query is not immediate, hence the polling; typing "haf" shows
                // that a lower-case prefix of "Hafen" already matches.
                return suggestionsFor("haf").contains("Hafen");
            }
        }));
        // A word never searched gives nothing, so the provider filters by the typed text instead
        // of returning every saved query.
        assertTrue(suggestionsFor("Rathaus").isEmpty());
    }

    @Test
    public void aTapOnAHitGoesThroughTheGateWhichRefuses() {
        ActivityController<SearchActivity> controller = searchFor("Hafen");
        // Child 0 is the header row, and each hit's position and id passed to performItemClick
        // equal its child index.
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        // the search field row is no article
        list.performItemClick(list.getChildAt(0), 0, 0);
        // a hit: the gate (MeteredPaywall) refuses, so no article opens, neither now nor on the retry in onResume
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Idling before and after the pause/resume cycle lets posted work run, so any activity
        // start would be recorded before nextStartedActivity is read.
        AppTestSupport.idle();
        controller.pause().resume();
        AppTestSupport.idle();
        assertNull(AppTestSupport.nextStartedActivity());
        // The refusal leaves the search screen open.
        assertFalse(controller.get().isFinishing());

        // a refused tap, then a search without hits: back on the screen, nothing of the old hits is checked
        list.performItemClick(list.getChildAt(1), 1, 1);
        // After a second refused tap, a search that finds nothing replaces the hits before the
        // next resume.
        EditText field = searchField(controller.get());
        field.setText("Quargelbrot");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // waitForResult returns only once the not-found line is visible and the progress view is
        // gone.
        waitForResult(controller.get());
        controller.pause().resume();
        AppTestSupport.idle();
        // Still no activity starts after the resume, even though a tap on an old hit was refused
        // just before.
        assertNull(AppTestSupport.nextStartedActivity());
    }

    @Test
    public void aSearchThatFailsAfterTheScreenIsClosedShowsNothing() throws Exception {
        // the search service takes the request and fails it only once the screen is gone
        Field client = NewsNC2RESTClient.class.getDeclaredField("INSTANCE");
        client.setAccessible(true);
        Object serving = NewsNC2RESTClient.getInstance(mContext.getResources());
        // Port 0 lets the system choose a free port on the loopback address, and a backlog of 1 is
        // enough for the single request.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With this timeout, accept() throws SocketTimeoutException after 10 seconds if no
            // request arrives, so the test cannot hang there.
            server.setSoTimeout(10000);
            client.set(null, new Retrofit.Builder().baseUrl("http://127.0.0.1:" + server.getLocalPort() + "/")
                    .addConverterFactory(GsonConverterFactory.create()).build().create(NewsNC2RESTClient.News.class));
            // The activity is built directly because searchFor would wait for a result that this
            // server never sends.
            Intent intent = new Intent(mContext, SearchActivity.class).setAction(Intent.ACTION_SEARCH)
                    .putExtra(SearchManager.QUERY, "Hafen");
            ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
            // The progress view is captured now because the check below reads it after the
            // activity is destroyed.
            final View loading = controller.get().findViewById(R.id.progress);
            // accept returns once the search request has connected, so the request is known to be
            // in flight.
            Socket request = server.accept();
            // The activity goes through pause, stop and destroy before the connection closes, so
            // the failure arrives only after the screen is gone.
            controller.pause().stop().destroy();
            // Closing the accepted socket without writing an answer makes the pending call fail.
            request.close();
            server.close();
            // the search ends: its loading view goes, and no alert comes
            assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return loading.getVisibility() == View.GONE;
                }
            }));
            // Null means the late failure raised no alert dialog on the destroyed screen.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            client.set(null, serving);
        }
    }

    @Test
    public void aTopicAddedFromSearchBecomesAStartTile() throws Throwable {
        SearchActivity activity = searchFor("Hafen").get();
        // The flag is cleared first, so the final check shows that adding the topic sets it.
        CustomApplication.getInstance().mConfigurationChanged.set(false);
        activity.findViewById(R.id.addTopicIcon).performClick();
        // nextStartedActivity returns the intent the click recorded; the test then builds
        // MyTopicsActivity from that intent by hand.
        Intent next = AppTestSupport.nextStartedActivity();
        assertEquals(MyTopicsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Hafen", next.getStringExtra("EXTRA_ADD_TOPIC"));

        // the topics screen adds it to the default configuration and lists it
        final MyTopicsActivity topics = Robolectric.buildActivity(MyTopicsActivity.class, next).setup().get();
        // The topics list fills asynchronously, so the test polls until the topic title is among
        // the visible texts.
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return AppTestSupport.visibleTexts(topics).contains("Hafen");
            }
        }));
        List<Ressort> configuration = CategoriesSettings.getInstance(mContext).getConfiguration();
        // The loop fails on a second topic, so one click adds exactly one topic entry.
        Ressort topic = null;
        for (Ressort ressort : configuration) {
            if (ressort.isTopic()) {
                assertNull("one topic", topic);
                topic = ressort;
            }
        }
        assertNotNull(topic);
        assertEquals("Hafen", topic.getSearchItem());
        assertTrue(topic.isActiveRessort());
        // More than one entry means adding the topic did not replace the default ressorts.
        assertTrue("the default ressorts stay", configuration.size() > 1);
        assertTrue(CustomApplication.getInstance().mConfigurationChanged.get());

        // the start data asks for it, and the stand-in's answer holds it with the hits for the tile
        StartData startData = AppTestSupport.startData(mContext);
        // indexOf relies on Ressort.equals to find the saved topic in the start data; -1 means the
        // topic was not requested or not returned.
        int index = startData.getTopics().indexOf(topic);
        assertTrue(index != -1);
        // The tile's first article must equal the first hit the search URL gives for the same
        // query, after the same text filter.
        assertEquals(standInSearchTitles("Hafen").get(0),
                startData.getTopics().get(index).getArticles().get(0).getTitle());
    }

    @Test
    public void aTopicAddedAgainIsSwitchedOnNotRepeatedAndCanBeRemoved() {
        // The saved configuration holds one active ressort and the Hafen topic switched off.
        Ressort politik = new Ressort("Politik", null, null, "ressort_politik_1.json");
        politik.setActive(true);
        Ressort hafen = new Ressort();
        hafen.setTopic(true);
        hafen.setSearchItem("Hafen");
        hafen.setRessortPath("Themen/Hafen");
        hafen.setActive(false);
        List<Ressort> saved = new ArrayList<>();
        saved.add(politik);
        saved.add(hafen);
        CategoriesSettings.getInstance(mContext).saveConfiguration(saved);

        // The extra is padded with spaces, and the assertions below show it still matches the
        // saved Hafen instead of adding a second topic.
        Intent intent = new Intent(mContext, MyTopicsActivity.class).putExtra("EXTRA_ADD_TOPIC", " Hafen ");
        MyTopicsActivity topics = Robolectric.buildActivity(MyTopicsActivity.class, intent).setup().get();
        List<Ressort> configuration = CategoriesSettings.getInstance(mContext).getConfiguration();
        // Still two entries: the existing topic is switched on, not appended again.
        assertEquals(2, configuration.size());
        assertTrue(configuration.get(1).isTopic() && configuration.get(1).isActiveRessort());

        ListView list = (ListView) topics.findViewById(R.id.my_topics_list);
        // Only topics are listed, so the single row is Hafen and Politik does not appear.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).findViewById(R.id.my_topics_item_remove).performClick();
        configuration = CategoriesSettings.getInstance(mContext).getConfiguration();
        assertEquals(1, configuration.size());
        assertEquals("Politik", configuration.get(0).getRessortTitle());
        // With the last topic removed, the saved configuration keeps only Politik and the empty
        // view appears.
        assertEquals(View.VISIBLE, topics.findViewById(R.id.my_topics_empty).getVisibility());
    }

    @Test
    public void filterMakesPlainTextOfTheNewsTexts() {
        // null gives an empty string, not null.
        assertEquals("", Filter.filterString(null));
        // An entity is decoded, so "&amp;" becomes "&".
        assertEquals("Kaffee & Kuchen", Filter.filterString("Kaffee &amp; Kuchen"));
        // Tags are removed, the line break plus space and the &nbsp; each become one space, and
        // the leading and trailing spaces are trimmed.
        assertEquals("Neue Radwege für die Innenstadt",
                Filter.filterString("  <b>Neue</b> Radwege\n für&nbsp;die <i>Innenstadt</i> "));
        // Named typographic entities become their characters, here the low and high double quotes.
        assertEquals("„Hafen“", Filter.filterString("&bdquo;Hafen&ldquo;"));
    }

    // ---------------------------------------------------------------------------------------

    /** SearchActivity as the action bar's search view starts it. */
    private ActivityController<SearchActivity> searchFor(String query) {
        // The same action and extra that the system search dispatch uses, so SearchActivity reads
        // the query the way it does in the app.
        Intent intent = new Intent(mContext, SearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        // Every screen built here must carry the title "Suche", so the check runs once for all
        // callers.
        assertEquals("Suche", controller.get().getSupportActionBar().getTitle());
        // An empty query starts no search, so waiting would never see a result line and the wait
        // would fail.
        if (query.length() > 0) {
            waitForResult(controller.get());
        }
        return controller;
    }

    /**
     * Waits for a visible, non-empty result line together with a GONE progress view; the assertion
     * fails the test if waitFor reports false.
     */
    private static void waitForResult(final SearchActivity activity) {
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return resultText(activity).length() > 0
                        && activity.findViewById(R.id.progress).getVisibility() == View.GONE;
            }
        }));
    }

    /**
     * Hidden result text counts as "", so callers compare against "" to mean that no result line
     * is shown.
     */
    private static String resultText(SearchActivity activity) {
        TextView text = (TextView) activity.findViewById(R.id.resultText);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    private static EditText searchField(SearchActivity activity) {
        return (EditText) activity.findViewById(R.id.search_bar_text);
    }

    /** The titles the hit rows show (the list's rows after the search field row). */
    private static List<String> rowTitles(SearchActivity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Starts after the header rows; a list with no adapter yields an empty list.
        for (int i = list.getHeaderViewsCount(); adapter != null && i < adapter.getCount(); i++) {
            // Rows are read through the adapter with no convertView, so the titles include rows
            // that are not laid out on screen.
            View row = adapter.getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.itemText)).getText().toString());
        }
        return titles;
    }

    private static List<String> standInSearchTitles(String query) throws Exception {
        // The query is URL-encoded in UTF-8, so for example a space becomes "+".
        String url = CommonUriUtils.getNewscloudServerUri() + "search/searchJSON?q=" + URLEncoder.encode(query, "UTF-8");
        String json;
        try (Scanner scanner = new Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            // The delimiter \A matches only at the start of input, so next() returns the whole
            // body as one token; an empty body would make next() throw.
            json = scanner.useDelimiter("\\A").next();
        }
        List<String> titles = new ArrayList<>();
        for (JsonElement article : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("articles")) {
            // The same Filter.filterString is applied, so these titles compare equal to the plain
            // text the rows show.
            titles.add(Filter.filterString(article.getAsJsonObject().get("title").getAsString()));
        }
        return titles;
    }

    /** The recent queries the provider offers for what is typed, as the search view asks for them. */
    private List<String> suggestionsFor(String typed) {
        // The standard suggest path under the provider's authority, which is how SearchManager
        // queries suggestions for a search view.
        Uri uri = Uri.parse("content://" + SearchNewsSuggestionsProvider.AUTHORITY + "/"
                + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> suggestions = new ArrayList<>();
        // The selection " ?" takes the typed text as its only argument; a null cursor counts as no
        // suggestions.
        Cursor cursor = mContext.getContentResolver().query(uri, null, " ?", new String[]{typed}, null);
        if (cursor != null) {
            try {
                // getColumnIndexOrThrow fails the test if the cursor lacks the first suggestion
                // text column.
                int column = cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1);
                while (cursor.moveToNext()) {
                    suggestions.add(cursor.getString(column));
                }
            } finally {
                // Closed in finally, so the cursor is released even when a read fails.
                cursor.close();
            }
        }
        return suggestions;
    }

}
