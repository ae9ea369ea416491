/*
 * Screen whose content is FontFragment from its newInstance factory; it sets no title of its own.
 */
package com.branetra.news.modules.font;

import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

/**
 * Hosts FontFragment: the article font size.
 */
public class FontActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return FontFragment.newInstance();
    }
}
