package com.branetra.news.modules.webview;

import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts WebViewFragment on the page that the intent's ARG_URL names (e.g. the rain-radar tile).
 */
public class WebViewActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        // Without an ARG_URL extra, getStringExtra gives null, and the fragment gets null.
        return WebViewFragment.newInstance(getIntent().getStringExtra(WebViewFragment.ARG_URL));
    }
}
