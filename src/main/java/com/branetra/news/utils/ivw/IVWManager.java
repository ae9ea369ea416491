/*
 * Creates one lazily built instance that reads three string resources once, and an empty IVW or
 * AGOF ID switches that feature off. The IOL session of type SZM is started by startIVWSession,
 * stopped or restarted by setOptOut when the opt-out flag really changes, and receives view events
 * through logIVWEvent. startAGOFSession shows a QdsInappWrapper survey invitation for the given
 * Activity. The opt-out flag lives in the default SharedPreferences, so it survives process
 * restarts and is read fresh on every check.
 */
package com.branetra.news.utils.ivw;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.branetra.news.R;

import de.daltalix.android.qdslib.QdsInappWrapper;
import de.daltalix.lib.IOLSession;
import de.daltalix.lib.IOLSessionPrivacySetting;
import de.daltalix.lib.IOLSessionType;
import de.daltalix.lib.IOLViewEvent;

public final class IVWManager {

    private static final String PREFS_KEY_OPT_OUT = "IOLOptOut";

    private static IVWManager ourInstance = null;

    /**
     * Only the application context is kept, so passing an Activity here does not hold that
     * Activity in the singleton.
     */
    public static IVWManager getInstance(final Context context) {
        if (ourInstance == null) {
            ourInstance = new IVWManager(context.getApplicationContext());
        }
        return ourInstance;
    }
    private final Context context;
    private final SharedPreferences preferences;

    private final String ivwId;
    private final String ivwHomepageTag;
    private final String agofId;

    private IVWManager(final Context context) {
        super();
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        this.ivwId = context.getString(R.string.ivw_id);
        this.ivwHomepageTag = context.getString(R.string.ivw_homepage_tag);
        this.agofId = context.getString(R.string.agof_id);
    }

    public boolean isIVWEnabled() {
        return !TextUtils.isEmpty(this.ivwId);
    }

    public boolean isAGOFEnabled() {
        return !TextUtils.isEmpty(this.agofId);
    }

    public String getIVWHomepageTag() {
        return this.ivwHomepageTag;
    }

    public boolean isOptedOut() {
        // Defaults to false, so a user who never made a choice is treated as opted in.
        return preferences.getBoolean(PREFS_KEY_OPT_OUT, false);
    }

    public void setOptOut(final boolean isOptedOut) {
        // The old value must be read before the write. Comparing old and new means only a real
        // change stops or starts the session, and setting the same value twice does nothing.
        final boolean wasOptedOut = isOptedOut();
        preferences.edit().putBoolean(PREFS_KEY_OPT_OUT, isOptedOut).apply();
        if (!wasOptedOut && isOptedOut) {
            stopIVWSession();
        } else if (wasOptedOut && !isOptedOut) {
            startIVWSession();
        }
    }

    private IOLSession getIOLSession() {
        return IOLSession.getSessionForType(IOLSessionType.SZM);
    }

    public void startIVWSession() {
        if (isIVWEnabled() && !isOptedOut()) {
            // Does nothing while the IVW ID is empty or the user has opted out, so calling it on
            // every app start is harmless for opted-out users.
            getIOLSession().initIOLSession(ivwId, false, IOLSessionPrivacySetting.LIN);
        }
    }

    private void stopIVWSession() {
        if (isIVWEnabled()) {
            final IOLSession iolSession = getIOLSession();
            iolSession.sendLoggedEvents();
            iolSession.terminateSession();
        }
    }

    public void startAGOFSession(final Activity activity) {
        if (isAGOFEnabled()) {
            new QdsInappWrapper(activity).showSurveyInvitation(agofId, "de", true);
        }
    }

    public void logIVWEvent(final boolean isViewUpdate, final String identifier) {
        getIOLSession().logEvent(new IOLViewEvent(isViewUpdate ? IOLViewEvent.IOLViewEventType.Refreshed : IOLViewEvent.IOLViewEventType.Appeared, identifier, null));
    }

}
