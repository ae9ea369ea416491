package com.branetra.news.modules.webview;

import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts HelpFragment: the help page.
 */
public class HelpActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return HelpFragment.newInstance();
    }
}
