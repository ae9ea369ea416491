/*
 * Drives CategoriesActivity through Robolectric to check the tile configuration: switching a
 * ressort off, moving a tile, and choosing a place in MyPlacesFragment. It also checks how places
 * requests behave when the server gives nothing, nothing answers, or the device is offline.
 * CategoriesSettings is tested on its own for saving and loading. Each UI action is followed to
 * where it is stored, reading the configuration through CategoriesSettings (entry) and the start
 * page's data through AppTestSupport.startData. Screens and requests finish later, so tests wait
 * with AppTestSupport.idle, settle or waitFor before asserting. Every test runs with the
 * ShadowRetrofitPlatform shadow, and the settings singletons are reset before and after each one.
 */
package com.branetra.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.categories.places.AvailablePlacesManager;
import com.branetra.news.modules.categories.places.MyPlacesFragment;
import com.branetra.news.modules.categories.places.MyPlacesSettings;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.utils.cache.CategoriesFetcherTask;
import com.branetra.news.utils.network.NewsCloudRESTClient;
import com.branetra.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;


/** The tile configuration (CategoriesActivity, CategoriesSettings) and the places chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestSupport.ShadowRetrofitPlatform.class)
public class CategoriesTest {

    /**
     * Ressort paths as the configuration stores them; LOKALES is the ressort of the place
     * Innenstadt, UMLAND that of another place, and SPORT an ordinary ressort that is on by
     * default.
     */
    private static final String SPORT = "ressort_sport_1.json";
    private static final String LOKALES = "ressort_lokales_1.json";
    private static final String UMLAND = "ressort_umland_1.json";

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startStandIns();
        // the settings singletons outlive a test's application: start on this test's preferences
        AppTestSupport.resetStatic(CategoriesSettings.class, "instance");
        AppTestSupport.resetStatic(MyPlacesSettings.class, "instance");
    }

    @After
    public void tearDown() throws Exception {
        // They are reset again afterwards so nothing later gets settings bound to this test's
        // preferences.
        AppTestSupport.resetStatic(CategoriesSettings.class, "instance");
        AppTestSupport.resetStatic(MyPlacesSettings.class, "instance");
    }

    @Test
    public void aRessortSwitchedOffInCategoriesLeavesTheStartPage() throws Throwable {
        CategoriesActivity activity = openCategories();
        // the default configuration of the stand-in's ressorts, shown with their boxes
        CheckBox sport = (CheckBox) row(activity, "Sport").findViewById(R.id.categories_item_active);
        assertTrue(sport.isChecked());
        assertTrue(paths(AppTestSupport.startData(mContext).getRessorts()).contains(SPORT));

        // The flag is cleared first, so the check after the click proves the click set it.
        CustomApplication.getInstance().mConfigurationChanged.set(false);
        // Clicking the box stores the ressort as inactive at once, without leaving the screen.
        sport.performClick();
        assertFalse(entry(SPORT).isActiveRessort());
        assertTrue(CustomApplication.getInstance().mConfigurationChanged.get());
        // the start page's data no longer holds it, the other ressorts stay
        List<String> shown = paths(AppTestSupport.startData(mContext).getRessorts());
        assertFalse(shown.contains(SPORT));
        assertTrue(shown.contains("ressort_politik_1.json"));
    }

    @Test
    public void aMovedTileKeepsItsPlaceWhenTheScreenOpensAgain() {
        CategoriesActivity activity = openCategories();
        // titles reads every adapter position, not only the rows on screen, so the full order is
        // compared.
        List<String> before = titles(activity);
        assertEquals("Politik", before.get(0));
        assertFalse("the first tile cannot move up", row(activity, "Politik").findViewById(R.id.categories_item_up).isEnabled());
        // Moving Wirtschaft up swaps it with Politik, which assumes Wirtschaft is second in the
        // default order.
        row(activity, "Wirtschaft").findViewById(R.id.categories_item_up).performClick();
        AppTestSupport.idle();

        List<String> expected = new ArrayList<>(before);
        expected.set(0, "Wirtschaft");
        expected.set(1, "Politik");
        assertEquals(expected, titles(activity));
        activity.finish();
        // A new activity is built after finish, so the order must come from the stored
        // configuration and not from the old adapter.
        assertEquals(expected, titles(openCategories()));
    }

    @Test
    public void aChosenPlaceIsKept() throws Throwable {
        CategoriesActivity activity = openCategories();
        // optional ressorts that belong to a place stay off the configuration until the place is chosen
        assertNull(entry(LOKALES));
        // The places button replaces the tile list with MyPlacesFragment in the places container.
        activity.findViewById(R.id.categories_places_button).performClick();
        AppTestSupport.idle();
        final ExpandableListView places = placesList(activity);
        // the regions and places of the stand-in's availableLocations.json
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // waitFor retries until the downloaded list shows its four rows.
                return places.getCount() == 4;
            }
        }));
        List<String> shown = AppTestSupport.visibleTexts(activity);
        // The four names must be the first visible texts, in this order.
        assertEquals(shown.toString(), 0, Collections.indexOfSubList(shown,
                Arrays.asList("Musterstadt", "Innenstadt", "Umland", "Nordkreis")));
        assertFalse("the tile list is hidden meanwhile", shown.contains("Politik"));

        // clickPlace clicks the row as a tap would, so the checkbox, MyPlacesSettings and the
        // configuration all change from one click.
        clickPlace(places, "Innenstadt");
        assertTrue(placeBox(places, "Innenstadt").isChecked());
        // The chosen place is stored with its ressort's path, and the configuration gets that
        // ressort marked both as place and as active.
        assertEquals(LOKALES, MyPlacesSettings.getInstance(mContext).getPlaces().get(0).getRessortPath());
        Ressort place = entry(LOKALES);
        assertTrue(place.isPlace() && place.isActiveRessort());

        // kept when the start page merges the configuration again: the chosen place's ressort stays,
        // the other place's does not come in
        final List<Ressort> merged = new ArrayList<>();
        // CategoriesFetcherTask merges again; its callback fills merged later, so the list is
        // polled.
        new CategoriesFetcherTask(mContext, new CategoriesFetcherTask.Callback() {
            @Override public void fetched(List<Ressort> result) {
                merged.addAll(result);
            }
        }).execute();
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return !merged.isEmpty();
            }
        }));
        assertTrue(entry(LOKALES).isActiveRessort());
        assertNull(entry(UMLAND));
        // the merge downloaded the places once and keeps them
        assertEquals("Innenstadt", AvailablePlacesManager.getInstance().getRessort(LOKALES).getName());
        // The start page's data now includes the place's ressort as well.
        assertTrue(paths(AppTestSupport.startData(mContext).getRessorts()).contains(LOKALES));

        // back on the tile list it is a tile; opened again, the place is still checked
        activity.onBackPressed();
        AppTestSupport.idle();
        assertTrue(titles(activity).contains("Innenstadt"));
        activity.findViewById(R.id.categories_places_button).performClick();
        AppTestSupport.idle();
        final ExpandableListView again = placesList(activity);
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                // Both the row count and the checkbox are awaited, since the list is loaded again
                // when reopened.
                return again.getCount() == 4 && placeBox(again, "Innenstadt").isChecked();
            }
        }));
        assertFalse(placeBox(again, "Nordkreis").isChecked());

        // unchosen, it leaves the places and the configuration
        clickPlace(again, "Innenstadt");
        // Clicking the checked place again removes it from MyPlacesSettings and its ressort from
        // the configuration.
        assertTrue(MyPlacesSettings.getInstance(mContext).getPlaces().isEmpty());
        assertNull(entry(LOKALES));
    }

    @Test
    public void placesTheServerDoesNotGiveLeaveTheListEmptyAndAreNotAskedForAgainOfflineOrAfterLeaving() throws Exception {
        CategoriesActivity activity = openCategories();
        // The REST client singleton is swapped through reflection for a counting service at
        // another address; the instance in use is put back in finally so later tests reach the
        // usual server.
        Field client = NewsCloudRESTClient.class.getDeclaredField("INSTANCE");
        client.setAccessible(true);
        Object serving = NewsCloudRESTClient.getInstance();
        // Counts every places request the activity sends across the three situations below.
        final AtomicInteger asked = new AtomicInteger();
        try {
            // an answer without places (not found)
            client.set(null, locations(StandInServer.baseUrl() + "/s3/nirgendwo/", asked));
            activity.findViewById(R.id.categories_places_button).performClick();
            AppTestSupport.settle();
            // Exactly one request was made, and the list stays empty.
            assertEquals(1, asked.get());
            assertEquals(0, placesList(activity).getCount());
            activity.onBackPressed();

            // nothing answers: asked while the screen is open, then no more
            client.set(null, locations("http://127.0.0.1:1/", asked));
            activity.findViewById(R.id.categories_places_button).performClick();
            AppTestSupport.idle();
            activity.onBackPressed();
            AppTestSupport.settle();
            int before = asked.get();
            AppTestSupport.settle();
            // The count taken after leaving and settling must not grow over a further settle; any
            // retry after leaving would raise it.
            assertEquals(before, asked.get());

            // offline it is asked once
            shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            asked.set(0);
            activity.findViewById(R.id.categories_places_button).performClick();
            AppTestSupport.settle();
            assertEquals(1, asked.get());
        } finally {
            client.set(null, serving);
        }
    }

    @Test
    public void categoriesSettingsSavesAndLoadsTheConfiguration() {
        CategoriesSettings settings = CategoriesSettings.getInstance(mContext);
        // nothing stored, or stored text that cannot be read: an empty configuration
        assertTrue(settings.getConfiguration().isEmpty());
        // The configuration lives under KEY_CONFIGURATION in categories_prefs; unreadable JSON
        // there gives an empty list rather than an exception.
        mContext.getSharedPreferences("categories_prefs", 0).edit().putString("KEY_CONFIGURATION", "{kaputt").commit();
        assertTrue(settings.getConfiguration().isEmpty());

        // Four kinds of entries are saved: a ressort switched off, a topic with a search term, a
        // place, and an action tile carrying an Intent.
        Ressort ressort = new Ressort("Sport", null, null, SPORT);
        ressort.setActive(false);
        Ressort topic = new Ressort();
        topic.setTopic(true);
        topic.setSearchItem("Hafen");
        topic.setRessortPath("Themen/Hafen");
        topic.setActive(true);
        Ressort place = new Ressort("Innenstadt", null, null, LOKALES);
        place.isPlace(true);
        place.setActive(true);
        Ressort tile = new Ressort();
        tile.setActionTile(true);
        tile.setRessortTitle("Leserreporter");
        // setAction stores the Intent with the tile, and the loaded copy must still name
        // ReporterActivity.
        tile.setAction(false, null, true, new Intent(mContext, ReporterActivity.class));
        List<Ressort> configuration = new ArrayList<>();
        configuration.add(ressort);
        configuration.add(topic);
        configuration.add(place);
        configuration.add(tile);
        settings.saveConfiguration(configuration);

        List<Ressort> loaded = settings.getConfiguration();
        // The order of entries is kept, so loaded entries are checked by index.
        assertEquals(configuration.size(), loaded.size());
        assertEquals(SPORT, loaded.get(0).getRessortPath());
        assertFalse(loaded.get(0).isActiveRessort());
        assertTrue(loaded.get(1).isTopic() && loaded.get(1).isActiveRessort());
        assertEquals("Hafen", loaded.get(1).getSearchItem());
        assertTrue(loaded.get(2).isPlace());
        // an action tile's intent comes back and still starts its screen
        assertEquals(2, loaded.get(3).getActionFromActionTile());
        assertEquals(ReporterActivity.class.getName(), loaded.get(3).getIntentToCast().getComponent().getClassName());

        // each load is a list of its own: changing it stores nothing
        loaded.remove(0);
        assertEquals(configuration.size(), settings.getConfiguration().size());
        // Saving null clears the configuration; the next load is an empty list, not null.
        settings.saveConfiguration(null);
        assertTrue(settings.getConfiguration().isEmpty());
    }

    // ---------------------------------------------------------------------------------------

    /** CategoriesActivity as the start page's add-more tile opens it, once it shows the configuration. */
    private CategoriesActivity openCategories() {
        // setup runs create through resume; the configuration arrives later, so the helper waits
        // until the list shows at least one row.
        final CategoriesActivity activity = Robolectric.buildActivity(CategoriesActivity.class,
                new Intent(mContext, CategoriesActivity.class)).setup().get();
        assertTrue(AppTestSupport.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() {
                return ((ListView) activity.findViewById(R.id.categories_list)).getChildCount() > 0;
            }
        }));
        return activity;
    }

    private static List<String> titles(CategoriesActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.categories_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row for each position, so rows that
            // are not on screen can be read too.
            View row = list.getAdapter().getView(i, null, list);
            titles.add(((TextView) row.findViewById(R.id.categories_item_title)).getText().toString());
        }
        return titles;
    }

    /** The shown row of the tile list with that title. */
    private static View row(CategoriesActivity activity, String title) {
        ListView list = (ListView) activity.findViewById(R.id.categories_list);
        // Only rows laid out as children are searched, so clicks go to real views; a missing row
        // fails the test and lists all titles.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.categories_item_title)).getText().toString())) {
                return row;
            }
        }
        fail("no row " + title + " in " + titles(activity));
        return null;
    }

    /** The places service of the app at that address, counting the requests. */
    private static NewsCloudRESTClient.News locations(String baseUrl, final AtomicInteger asked) {
        // The interceptor counts each call before passing it on, so requests whose connection
        // fails are counted too.
        OkHttpClient counting = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override public okhttp3.Response intercept(Chain chain) throws IOException {
                asked.incrementAndGet();
                return chain.proceed(chain.request());
            }
        }).build();
        return new Retrofit.Builder().baseUrl(baseUrl).client(counting)
                .addConverterFactory(GsonConverterFactory.create()).build().create(NewsCloudRESTClient.News.class);
    }

    private static ExpandableListView placesList(CategoriesActivity activity) {
        // The places view lives in the fragment held by categories_places_container; the assertion
        // fails if another fragment or none is there.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.categories_places_container);
        assertTrue(fragment instanceof MyPlacesFragment);
        return (ExpandableListView) fragment.getView().findViewById(R.id.meine_orte_expandable_list);
    }

    private static View placeRow(ExpandableListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.categories_places_place_name);
            // Rows without a place-name view are skipped by the null check.
            if (text != null && name.equals(text.getText().toString())) {
                return row;
            }
        }
        fail("no place " + name);
        return null;
    }

    private static CheckBox placeBox(ExpandableListView list, String name) {
        return (CheckBox) placeRow(list, name).findViewById(R.id.my_places_place_checkbox);
    }

    private static void clickPlace(ExpandableListView list, String name) {
        View row = placeRow(list, name);
        // The row's flat position and id are passed to performItemClick, which goes through the
        // list's click handling; idle then lets the reaction finish.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppTestSupport.idle();
    }

    private Ressort entry(String path) {
        // Reads the stored configuration anew on each lookup and returns the first entry with that
        // path, or null if none has it.
        for (Ressort ressort : CategoriesSettings.getInstance(mContext).getConfiguration()) {
            if (path.equals(ressort.getRessortPath())) {
                return ressort;
            }
        }
        return null;
    }

    private static List<String> paths(List<Ressort> ressorts) {
        // Ressort paths in list order, for the contains checks.
        List<String> paths = new ArrayList<>();
        for (Ressort ressort : ressorts) {
            paths.add(ressort.getRessortPath());
        }
        return paths;
    }

}
