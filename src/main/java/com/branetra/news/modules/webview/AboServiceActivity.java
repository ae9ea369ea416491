package com.branetra.news.modules.webview;

import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts AboServiceFragment: the subscription service page.
 */
public class AboServiceActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return AboServiceFragment.newInstance();
    }
}
