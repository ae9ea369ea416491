/*
 * Lists the tiles of the configuration saved in CategoriesSettings, each row with a checkbox for
 * showing the tile and up and down buttons. Every edit changes mConfiguration in place, saves the
 * whole list, sets the application's mConfigurationChanged flag and refreshes the rows. When the
 * saved configuration is empty, CategoriesFetcherTask builds one in the background, and the list
 * shows its result. When places are available, MyPlacesFragment is opened on the back stack over
 * this content. Popping it shows the list again, reloads the configuration from the settings and
 * flags a change.
 */
package com.branetra.news.modules.categories;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.places.MyPlacesFragment;
import com.branetra.news.utils.cache.CategoriesFetcherTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tile configuration of the start page: every ressort, topic, place and action tile with a
 * box for showing it and buttons to move it up or down. Each change is saved to
 * CategoriesSettings at once and marks the configuration as changed, so the start page reloads.
 * With R.bool.my_places_available the places are chosen in MyPlacesFragment, opened from here.
 */
public class CategoriesActivity extends DialogActionBarActivity {

    private static final String TAG = "CategoriesActivity";

    /**
     * The list the adapter reads. Each load replaces it, and the checkboxes and moves change it in
     * place.
     */
    private List<Ressort> mConfiguration = new ArrayList<>();
    private CategoriesAdapter mAdapter;
    /**
     * Holds the list and the empty text; it is hidden while MyPlacesFragment is on the back stack.
     */
    private View mContent;
    private TextView mEmptyView;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.categories_title);
        }

        mContent = findViewById(R.id.categories_content);
        mEmptyView = (TextView) findViewById(R.id.categories_empty);
        mListView = (ListView) findViewById(R.id.categories_list);
        mAdapter = new CategoriesAdapter(this);
        mListView.setAdapter(mAdapter);

        // The places button is shown and wired only when this flag is true.
        if (getResources().getBoolean(R.bool.my_places_available)) {
            View placesButton = findViewById(R.id.categories_places_button);
            placesButton.setVisibility(View.VISIBLE);
            placesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openPlaces();
                }
            });
        }

        // Back from the places returns to the list, which then shows what the places saved.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Any back stack entry counts as the places fragment, the only fragment this
                // activity adds to the back stack.
                boolean placesShown = getSupportFragmentManager().getBackStackEntryCount() > 0;
                mContent.setVisibility(placesShown ? View.GONE : View.VISIBLE);
                if (!placesShown) {
                    // Flagged on every return from the places, whether or not anything there
                    // changed.
                    CustomApplication.getInstance().mConfigurationChanged.set(true);
                    loadConfiguration();
                }
            }
        });
        // A recreated activity can come back with the places still on the back stack, and the
        // listener fires only on later changes, so the list is hidden here as well.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            mContent.setVisibility(View.GONE);
        }

        loadConfiguration();
    }

    /**
     * Shows the saved configuration; without one, the default configuration is built from the
     * available ressorts (CategoriesFetcherTask, which also saves it).
     */
    private void loadConfiguration() {
        // Read fresh from the settings on every call, which replaces the list the adapter shows.
        mConfiguration = CategoriesSettings.getInstance(this).getConfiguration();
        showConfiguration();

        // The empty text is shown first; the overlay then covers the fetch.
        if (mConfiguration.isEmpty()) {
            showLoadingOverlay();
            new CategoriesFetcherTask(this, new CategoriesFetcherTask.Callback() {
                @Override
                public void fetched(List<Ressort> result) {
                    hideLoadingOverlay();
                    // The overlay is hidden even when the activity is finishing; the result is
                    // only shown if it is not. The copy means later swaps do not change the list
                    // the task returned.
                    if (isFinishing()) {
                        return;
                    }
                    mConfiguration = new ArrayList<>(result);
                    showConfiguration();
                }
            }).execute();
        }
    }

    private void showConfiguration() {
        // The empty text and the list are shown one at a time, never both.
        mEmptyView.setVisibility(mConfiguration.isEmpty() ? View.VISIBLE : View.GONE);
        mListView.setVisibility(mConfiguration.isEmpty() ? View.GONE : View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    private void openPlaces() {
        // Added to the back stack, so back pops to the list and the back stack listener restores
        // its visibility.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.categories_places_container, new MyPlacesFragment())
                .addToBackStack(null)
                .commit();
    }

    private void saveConfiguration() {
        // Every single edit writes the whole list, order included.
        CategoriesSettings.getInstance(this).saveConfiguration(mConfiguration);
        CustomApplication.getInstance().mConfigurationChanged.set(true);
        // Redraws the rows, so titles, checkboxes and the enabled state of the up and down buttons
        // follow the new order.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * position is the adapter row, which equals the list index because rows map one to one onto
     * mConfiguration.
     */
    private void setActive(int position, boolean active) {
        mConfiguration.get(position).setActive(active);
        saveConfiguration();
    }

    private void move(int from, int to) {
        // Moves past either end are ignored: up from row 0 asks for -1, and down from the last row
        // asks for size. The buttons are disabled there as well.
        if (to < 0 || to >= mConfiguration.size()) {
            return;
        }
        // Only neighbours are swapped, so a tile moves one step and the other tile takes its old
        // place.
        Collections.swap(mConfiguration, from, to);
        saveConfiguration();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Topics are named by their search item, everything else by its title.
     */
    static String getTitle(Ressort ressort) {
        // A topic with no search item falls back to its title, and an empty title falls back to
        // the path; a ressort with an empty title and path p is shown as p.
        String title = ressort.isTopic() ? ressort.getSearchItem() : ressort.getRessortTitle();
        if (TextUtils.isEmpty(title)) {
            title = TextUtils.isEmpty(ressort.getRessortTitle()) ? ressort.getRessortPath() : ressort.getRessortTitle();
        }
        return title;
    }

    private class CategoriesAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        CategoriesAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mConfiguration.size();
        }

        @Override
        public Object getItem(int position) {
            return mConfiguration.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so a tile's id changes when it moves.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled; every text, check state and listener is set again below, so a row
            // keeps nothing from the position it showed before.
            View view = convertView;
            if (view == null) {
                view = mInflater.inflate(R.layout.categories_list_item, parent, false);
            }
            Ressort ressort = mConfiguration.get(position);

            ((TextView) view.findViewById(R.id.categories_item_title)).setText(getTitle(ressort));

            final CheckBox active = (CheckBox) view.findViewById(R.id.categories_item_active);
            active.setChecked(ressort.isActiveRessort());
            // A click listener rather than a change listener, so the setChecked above on a
            // recycled row does not trigger a save.
            active.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled when the click arrives, so isChecked gives
                    // the new state.
                    setActive(position, active.isChecked());
                }
            });

            View up = view.findViewById(R.id.categories_item_up);
            // The top row cannot move up and the bottom row cannot move down, the same bounds that
            // move checks.
            up.setEnabled(position > 0);
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    move(position, position - 1);
                }
            });

            View down = view.findViewById(R.id.categories_item_down);
            down.setEnabled(position < mConfiguration.size() - 1);
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    move(position, position + 1);
                }
            });

            return view;
        }
    }
}
