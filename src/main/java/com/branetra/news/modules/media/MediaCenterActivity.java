package com.branetra.news.modules.media;

import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts MediaCenterFragment; the fragment reads ARG_MEDIA from this activity's intent.
 */
public class MediaCenterActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return MediaCenterFragment.newInstance();
    }
}
