package com.branetra.news.modules.download;

import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts DownloadFragment: the ressorts offered for offline reading.
 */
public class DownloadsActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return DownloadFragment.newInstance();
    }
}
