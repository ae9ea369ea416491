package com.branetra.auth;

import android.content.Context;

import com.branetra.auth.utils.MeteredPaywall;
import com.branetra.news.R;
import com.branetra.news.model.PriroVanRessort;

import java.util.Arrays;
import java.util.List;

public class Authenticator {
    private static final String TAG = "Authenticator";
    private static Authenticator instance;

    public static final int AUTH_MODE = AuthConstants.AUTH_MODE_EVOLVER_ONLY;

    public interface OnAuthenticationFinished {
        /**
         * Called if the user is allowed to access the content.
         */
        void onAllowed(Context context);

        /**
         * Called if the user is not allowed to access the content.
         */
        void onNotAllowed();
    }

    /**
     * Interface for a callback where the OfferPageActivity shall not be started
     */
    public interface OnAuthenticationFinishedDoNotOpenOfferPage extends OnAuthenticationFinished {
    }

    Context mContext;
    private String[] mProfileMapping;

    private Authenticator(Context c) {
        mContext = c;

        // Each drawer entry is split on "|"; only entries with exactly three parts and no leading
        // "*" or "#" carry a section id in the third part, all others map to "". For example
        // "A|B|sport" maps to "sport".
        String[] items = mContext.getResources().getStringArray(R.array.navigation_drawer_items);
        mProfileMapping = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            List<String> element = Arrays.asList(items[i].split("\\|"));
            if (element.size() != 3 || (element.get(0).startsWith("*") || element.get(0).startsWith("#"))) {
                mProfileMapping[i] = "";
            } else {
                mProfileMapping[i] = element.get(2);
            }
        }
    }

    /**
     * Keeps the application context rather than the caller's context, so the singleton holds no
     * Activity. Creation is not synchronized, so first use on two threads can build two instances.
     */
    public static Authenticator getInstance(Context c) {
        if (instance == null) {
            instance = new Authenticator(c.getApplicationContext());
        }

        return instance;
    }


    /**
     * Mapping menu position to authentication section
     */
    public String transformPositionIdToAuthId(int position) {
        // Positions outside the drawer list give "", the same value as an entry without a section.
        if (position < 0 || position >= mProfileMapping.length) {
            return "";
        }

        return mProfileMapping[position];
    }

    /**
     * The decision rests only on the metered paywall count for docType; position, ressort and
     * sectionId do not affect it. Exactly one of onAllowed or onNotAllowed is called.
     */
    private void checkSection(final int position,
                              final OnAuthenticationFinished callback,
                              String docType, final PriroVanRessort ressort, final String sectionId) {

        if (MeteredPaywall.getInstance(mContext).checkArticleAndCountIfAllowed(docType)) {
            callback.onAllowed(mContext);
        } else {
            callback.onNotAllowed();
        }
    }

    public void checkSection(final int position,
                             final OnAuthenticationFinished callback,
                             String docType, final String ressortName, final String sectionId) {
        // Casting null to PriroVanRessort selects the private overload instead of calling this
        // method again, which would recurse forever.
        checkSection(position, callback, docType, (PriroVanRessort) null, sectionId);
    }
}
