package com.branetra.news.modules.favourites;

import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts FavouritesOverviewFragment: the articles marked as favourites.
 */
public class FavouritesActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return FavouritesOverviewFragment.newInstance();
    }
}
