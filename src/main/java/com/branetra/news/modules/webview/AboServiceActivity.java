package com.branetra.news.modules.webview;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts AboServiceFragment: the subscription service page.
 */
public class AboServiceActivity extends SingleFragmentActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is read only after super.onCreate has run. The title is a string resource
        // id.
        getSupportActionBar().setTitle(R.string.aboService);
    }

    @Override
    public Fragment createFragment() {
        return AboServiceFragment.newInstance();
    }
}
