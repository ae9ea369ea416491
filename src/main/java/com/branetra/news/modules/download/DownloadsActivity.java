/*
 * Screen that shows DownloadFragment, made by its newInstance factory, under an action bar titled
 * with the downloads menu string.
 */
package com.branetra.news.modules.download;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts DownloadFragment: the ressorts offered for offline reading.
 */
public class DownloadsActivity extends SingleFragmentActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set after the base class has run its own onCreate for this creation.
        getSupportActionBar().setTitle(R.string.menuItemDownloads);
    }

    @Override
    public Fragment createFragment() {
        return DownloadFragment.newInstance();
    }
}
