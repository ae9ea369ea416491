/*
 * Shows the server's regions as an always-expanded list whose children are places with checkboxes,
 * and turns each toggle into a place Ressort. That Ressort is added to or removed from two stored
 * lists: the user's places in MyPlacesSettings and the full category configuration in
 * CategoriesSettings. onCreateView loads the regions asynchronously, and when they arrive
 * fetchPlaces reads the stored configuration into mCompleteConfiguration and ticks the matching
 * places. A child click goes through addPlace or the removal branch into
 * addRemoveTopicToCategories, which edits mCompleteConfiguration, saves both lists and rereads the
 * configuration. The toggle path relies on fetchPlaces having set mCompleteConfiguration first.
 */
package com.branetra.news.modules.categories.places;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.categories.places.models.Place;
import com.branetra.news.modules.categories.places.models.Region;
import com.branetra.news.utils.cache.CategoriesFetcherTask;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyPlacesFragment extends Fragment {

    private MyPlacesAdapter adapter;
    private ExpandableListView listView;
    /**
     * The last region list from the server; it is null when the response was unsuccessful.
     */
    private List<Region> availableLocations;
    private static final String TAG = "MyTopicsFragment";

    private CategoriesSettings categoriesSettings;
    private MyPlacesSettings placesSettings;
    /**
     * The working copy of the full category configuration that edits are made to. fetchPlaces
     * replaces it after every save, and the fetcher callback in addPlace also replaces it.
     */
    private ArrayList<Ressort> mCompleteConfiguration;
    private CategoriesFetcherTask mCategoriesFetcherTask;
    /**
     * True when the stored configuration was empty at the last fetchPlaces, which makes addPlace
     * load the configuration from the server before adding.
     */
    private AtomicBoolean mLoadCompleteConfigFromServer = new AtomicBoolean(false);
    /**
     * Set to mCompleteConfiguration before each edit and assigned back to it by savePlaces when
     * saving throws.
     */
    private ArrayList<Ressort> mTmpConfiguration;
    /**
     * True only while savePlaces is running.
     */
    private AtomicBoolean mSavingInProgress = new AtomicBoolean(false);
    /**
     * The user's places as last read from MyPlacesSettings, reloaded on every child click before
     * it is edited.
     */
    private List<Ressort> places;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.meine_orte_fragment, container, false);

        places = new ArrayList<>();

        categoriesSettings = CategoriesSettings.getInstance(getActivity());
        placesSettings = MyPlacesSettings.getInstance(getActivity());

        listView = (ExpandableListView) fragmentView.findViewById(R.id.meine_orte_expandable_list);
        // Starts without data; refreshAdapter supplies the regions once the server answers.
        adapter = new MyPlacesAdapter(getActivity(), null);

        // 1. Load the available places from the server into the adapter.
        refreshAdapter();

        // 2. Consume group clicks so the groups stay expanded.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                return true;
            }
        });
        // Hides the expand arrow, since groups are expanded by code and clicks never collapse
        // them.
        listView.setGroupIndicator(null);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                                             @Override
                                             public boolean onChildClick(ExpandableListView expandableListView, View v, int groupPosition, int childPosition, long id) {
                                                 // Rereads the stored places so the change applies to
                                                 // what was last saved, not to the list from an
                                                 // earlier click.
                                                 if (placesSettings != null) {
                                                     places = placesSettings.getPlaces();
                                                 }
                                                 CheckBox checkbox = (CheckBox) v.findViewById(R.id.my_places_place_checkbox);
                                                 // The checkbox is toggled here, not by the list, so
                                                 // its new state decides between adding and removing.
                                                 checkbox.toggle();
                                                 Place child = (Place) adapter.getChild(groupPosition, childPosition);
                                                 if (checkbox.isChecked()) {
                                                     addPlace(child);
                                                 } else {
                                                     // A new Ressort with the place's title and path
                                                     // stands in for the stored entry, so removal from
                                                     // both lists depends on how Ressort compares equal.
                                                     Ressort ressort = new Ressort();
                                                     ressort.setActive(true);
                                                     ressort.setRessortTitle(child.getName());
                                                     ressort.setRessortPath(child.getRessortPath());
                                                     places.remove(ressort);
                                                     addRemoveTopicToCategories(false, ressort);
                                                 }
                                                 return true;
                                             }
                                         }
        );
        listView.setAdapter(adapter);
        return fragmentView;

    }

    /**
     * Builds an active place Ressort with the first letter capitalised, so "altona" becomes
     * "Altona", and moves it to the end of places before adding it to the configuration. It
     * returns true only for an empty name, where nothing changes; the click handler ignores the
     * result.
     */
    private boolean addPlace(final Place place) {
        Log.d(TAG, "1: addPlace");
        String placeName = place.getName();
        if (TextUtils.isEmpty(placeName)) {
            // empty String -> nothing to do
            return true;
        }
        // capitalize first char
        String displayName = Character.toUpperCase(placeName.charAt(0)) + placeName.substring(1);

        final Ressort newTopic = new Ressort();
        newTopic.setActive(true);
        newTopic.setRessortTitle(displayName);
        newTopic.setRessortPath(place.getRessortPath());
        newTopic.isPlace(true);

        // Removing before adding replaces an equal entry and moves it to the end, so the list
        // never holds it twice.
        if (places.contains(newTopic)) {
            places.remove(newTopic);
        }
        places.add(newTopic);

        // With an empty local configuration, the add runs in the fetcher's callback after the
        // server configuration has replaced mCompleteConfiguration; otherwise it runs at once.
        if (mLoadCompleteConfigFromServer.get()) {
            mCategoriesFetcherTask = new CategoriesFetcherTask(getActivity(), new CategoriesFetcherTask.Callback() {
                @Override
                public void fetched(List<Ressort> fetchedCategories) {
                    mCompleteConfiguration = new ArrayList<>(fetchedCategories);
                    addRemoveTopicToCategories(true, newTopic);
                }
            });
            mCategoriesFetcherTask.execute();
        } else {
            addRemoveTopicToCategories(true, newTopic);
        }

        return false;
    }

    /**
     * Edits mCompleteConfiguration in place, writes both lists, then rereads the configuration so
     * the working copy and the checkmarks show what was stored. It marks the topic as a place on
     * both paths, including the removal Ressort from the click handler, which does not set that
     * flag itself.
     */
    private void addRemoveTopicToCategories(boolean add, final Ressort newTopic) {
        newTopic.isPlace(true);
        Log.d(TAG, "2: removeTopicToCategories");
        mTmpConfiguration = mCompleteConfiguration;
        if (add) {
            // The same remove-then-add as in addPlace, so the configuration never holds the topic
            // twice.
            if (mCompleteConfiguration.contains(newTopic)) {
                mCompleteConfiguration.remove(newTopic);
            }
            mCompleteConfiguration.add(newTopic);
        } else {
            mCompleteConfiguration.remove(newTopic);
        }
        savePlaces();
        fetchPlaces();
    }

    /**
     * Writes the configuration first and the places second. If either write throws, it assigns
     * mTmpConfiguration back to the working configuration, writes the places once more and shows
     * an alert while the fragment still has an activity.
     */
    private void savePlaces() {
        Log.d(TAG, "3: savePlace");
        mSavingInProgress.set(true);

        try {
            categoriesSettings.saveConfiguration(mCompleteConfiguration);
            placesSettings.savePlaces(places);
        } catch (Exception e) {
            // rollback
            mCompleteConfiguration = mTmpConfiguration;
            try {
                placesSettings.savePlaces(places);
            } catch (Exception e1) {
                Log.w(TAG, "places reset failed", e1);
            }
            // The host activity must be a DialogActionBarActivity, or this cast throws.
            DialogActionBarActivity activity = (DialogActionBarActivity) getActivity();
            if (activity != null) {
                activity.openAlertDialog(R.string.info, R.string.topic_saving_failed);
            }
        }

        mSavingInProgress.set(false);
    }

    /**
     * Copies the stored configuration into a new list, so later edits do not change the list
     * CategoriesSettings returned. It records whether that list was empty for addPlace, then ticks
     * every adapter place found in it.
     */
    private void fetchPlaces() {
        Log.d(TAG, "4: fetchPlaces");

        // set mCompleteConfiguration with local value (if available)
        List<Ressort> rConfig = CategoriesSettings.getInstance(getActivity()).getConfiguration();
        mCompleteConfiguration = new ArrayList<>(rConfig);
        // set mLoadCompleteConfigFromServer if configuration is empty
        mLoadCompleteConfigFromServer.set(mCompleteConfiguration.isEmpty());

        adapter.checkPlaces(mCompleteConfiguration);
    }


    /**
     * Retries without delay on failure while the fragment is added and the device is online. An
     * unsuccessful response has a null body, which leaves the adapter empty.
     */
    private void refreshAdapter() {
        NewsCloudRESTClient.getInstance().getAvailableLocations().enqueue(new Callback<List<Region>>() {
            @Override
            public void onResponse(Call<List<Region>> call, Response<List<Region>> response) {
                availableLocations = response.body();
                adapter.setData(availableLocations);
                // Expands every group once the data is in, because consumed group clicks can never
                // expand one.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.expandGroup(i);
                }
                // Ticks the stored places only after the groups and children exist.
                fetchPlaces();
            }

            @Override
            public void onFailure(Call<List<Region>> call, Throwable t) {
                // Retrying stops once the fragment is detached or the device is offline, so a
                // failure in either state ends the loop.
                if (isAdded() && NetworkUtils.getInstance(getActivity()).isOnline()) {
                    refreshAdapter();
                }
            }
        });
    }
}
