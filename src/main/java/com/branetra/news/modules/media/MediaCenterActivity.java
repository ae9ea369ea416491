/*
 * Screen that shows MediaCenterFragment, made by its newInstance factory with no arguments, under
 * an action bar titled with the media center string.
 */
package com.branetra.news.modules.media;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts MediaCenterFragment; the fragment reads ARG_MEDIA from this activity's intent.
 */
public class MediaCenterActivity extends SingleFragmentActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set after the base class has run its own onCreate for this creation.
        getSupportActionBar().setTitle(R.string.mediaCenter);
    }

    @Override
    public Fragment createFragment() {
        return MediaCenterFragment.newInstance();
    }
}
