/*
 * Shows an offer page in a single web fragment: open() carries the URL in an intent extra,
 * onCreate copies it into a field, and createFragment passes it on to OfferPageWebFragment.
 */
package com.branetra.auth.aschendorff;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentSimpleActivity;

public class OfferPageActivity extends SingleFragmentSimpleActivity {

    public static final String EXTRA_OFFER_PAGE_URL = "EXTRA_OFFER_PAGE_URL";

    private String url;

    public static void open(Context context, String url) {
        final Intent intent = new Intent(context, OfferPageActivity.class);
        intent.putExtra(EXTRA_OFFER_PAGE_URL, url);
        // Only a non-Activity context needs NEW_TASK, because it has no task for the new activity
        // to join.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so url is already set if createFragment is called from the
        // base onCreate.
        url = getIntent().getStringExtra(EXTRA_OFFER_PAGE_URL);

        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment createFragment() {
        return OfferPageWebFragment.newInstance(url);
    }
}
