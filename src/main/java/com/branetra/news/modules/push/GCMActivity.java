package com.branetra.news.modules.push;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts GCMFragment: the push categories.
 */
public class GCMActivity extends SingleFragmentActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.push);
    }

    @Override
    public Fragment createFragment() {
        return GCMFragment.newInstance();
    }
}
