package com.branetra.news.modules.weather;

import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts WeatherFragment: the weather page.
 */
public class WeatherActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return WeatherFragment.newInstance();
    }
}
