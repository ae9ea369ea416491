package com.branetra.news.modules.push;

import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts GCMFragment: the push categories.
 */
public class GCMActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return GCMFragment.newInstance();
    }
}
