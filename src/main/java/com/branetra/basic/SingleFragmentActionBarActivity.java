package com.branetra.basic;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.news.R;

/**
 * Activity with the support action bar that hosts exactly one fragment, made by createFragment().
 * createFragment() is called during onCreate, and only on a first start: after a recreation the
 * fragment manager restores the fragment itself.
 */
public abstract class SingleFragmentActionBarActivity extends DialogActionBarActivity {

    public abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        // On recreation the fragment manager has already restored the fragment into
        // fragmentContainer. Adding it here again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, createFragment())
                    .commit();
        }
    }
}
