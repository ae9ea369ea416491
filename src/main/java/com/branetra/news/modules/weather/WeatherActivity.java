package com.branetra.news.modules.weather;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts WeatherFragment: the weather page.
 */
public class WeatherActivity extends SingleFragmentActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is read only after super.onCreate has run. The title is a string resource
        // id.
        getSupportActionBar().setTitle(R.string.weather);
    }

    @Override
    public Fragment createFragment() {
        return WeatherFragment.newInstance();
    }
}
