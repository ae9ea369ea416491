package com.branetra.news.modules.ressort.flip;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.MainActivity;
import com.branetra.news.modules.ressort.scroll.RessortScrollFragment;

/**
 * Hosts a RessortScrollFragment. The fragment reads the ressort from this activity's intent:
 * MainActivity.ARG_RESSORT (a Ressort) or ARG_RESSORT_PATH (fetched), and ARG_ACTIONBAR_TITLE,
 * which is also shown as the action bar title here.
 */
public class RessortActivity extends SingleFragmentActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A new ressort screen starts with no loaded paths, so a refresh reloads only its own
        // ressort and not those of a ressort shown before.
        if (savedInstanceState == null) {
            CustomApplication.getInstance().initStateInRessortFlipFragment();
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment createFragment() {
        return RessortScrollFragment.newInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
            String title = getIntent().getStringExtra(MainActivity.ARG_ACTIONBAR_TITLE);
            if (!TextUtils.isEmpty(title)) {
                bar.setTitle(title);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
