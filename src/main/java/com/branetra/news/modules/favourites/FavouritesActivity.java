/*
 * Screen that shows FavouritesOverviewFragment, made by its newInstance factory, under an action
 * bar titled with the favourites string.
 */
package com.branetra.news.modules.favourites;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts FavouritesOverviewFragment: the articles marked as favourites.
 */
public class FavouritesActivity extends SingleFragmentActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set after the base class has run its own onCreate for this creation.
        getSupportActionBar().setTitle(R.string.favourites);
    }

    @Override
    public Fragment createFragment() {
        return FavouritesOverviewFragment.newInstance();
    }
}
