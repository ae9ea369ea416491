package de.daltalix.android.qdslib;

import android.app.Activity;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Entry point of the survey invitation: loads the invitation script of a survey from the survey
 * server (R.string.qds_invitation_url, with the survey id and the language filled in) and shows
 * it in QdsInappFragment over the given activity's content (android.R.id.content, where
 * QdsInappFragment and QdsInappJsInterfaceClass remove it again). No script, no invitation.
 */
public class QdsInappWrapper {

    private static final String TAG = QdsInappWrapper.class.getCanonicalName();

    /**
     * Surveys whose invitation was shown in this process.
     */
    private static final Set<String> shownSurveys = new HashSet<String>();

    /**
     * Held weakly, so a pending download keeps no closed activity alive. show() then finds it gone
     * and does nothing.
     */
    private final WeakReference<Activity> weakReferenceActivity;

    public QdsInappWrapper(Activity activity) {
        weakReferenceActivity = new WeakReference<Activity>(activity);
    }

    /**
     * @param surveyId       the survey's id
     * @param language       language of the invitation, e.g. "de"
     * @param oncePerSession true to invite at most once per app process; the host calls this each
     *                       time its screen starts
     */
    public void showSurveyInvitation(String surveyId, String language, boolean oncePerSession) {
        Activity activity = weakReferenceActivity.get();
        if (activity == null || TextUtils.isEmpty(surveyId)) {
            return;
        }
        // Static, so the once-per-session rule holds across wrappers and activities of this
        // process.
        synchronized (shownSurveys) {
            // The id is added only in show(), after a commit. A skipped or failed show can invite
            // again, and two calls before the first result both download.
            if (oncePerSession && shownSurveys.contains(surveyId)) {
                return;
            }
        }
        String url = activity.getString(R.string.qds_invitation_url,
                Uri.encode(surveyId), Uri.encode(language == null ? "" : language));
        // The download runs off the main thread, and onPostExecute runs back on it, where fragment
        // transactions are made.
        new InvitationTask(url, surveyId).execute();
    }

    private void show(String surveyId, String javaScript) {
        Activity activity = weakReferenceActivity.get();
        // The download may end after the activity is closed. Nothing is shown then.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        // Only one invitation layer is shown at a time, whichever survey it belongs to.
        if (fragmentManager.findFragmentById(android.R.id.content) instanceof QdsInappFragment) {
            // an invitation is already shown
            return;
        }
        try {
            fragmentManager.beginTransaction()
                    .add(android.R.id.content, QdsInappFragment.newInstance(activity, javaScript))
                    .commit();
            synchronized (shownSurveys) {
                // Recorded only after commit() returns, so a failed commit does not count as
                // shown.
                shownSurveys.add(surveyId);
            }
        } catch (IllegalStateException e) {
            // commit() throws this after the activity has saved its state. The invitation is then
            // skipped.
            Log.e(TAG, "show() - Could not commit fragmentTransaction for survey invitation: " +
                    e.getMessage());
        }
    }

    private class InvitationTask extends AsyncTask<Void, Void, String> {
        private final String invitationUrl;
        private final String surveyId;

        InvitationTask(String invitationUrl, String surveyId) {
            this.invitationUrl = invitationUrl;
            this.surveyId = surveyId;
        }

        @Override
        protected String doInBackground(Void... voids) {
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) new URL(invitationUrl).openConnection();
                // Without timeouts the background thread could wait indefinitely on a server that
                // does not answer.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                // Any status other than 200 means no invitation.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    Log.v(TAG, "no survey invitation: " + urlConnection.getResponseCode() + " for " + invitationUrl);
                    return null;
                }
                InputStream in = urlConnection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    // The text is decoded once after all reads, so characters split across buffers
                    // stay whole.
                    return out.toString("UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "loading the survey invitation failed: " + e.getMessage());
                return null;
            } finally {
                if (urlConnection != null) {
                    // Releases the connection whether the read worked, failed or returned early.
                    urlConnection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String javaScript) {
            // null, empty and whitespace-only content all count as no script. The first test keeps
            // trim() off null.
            if (!TextUtils.isEmpty(javaScript) && !TextUtils.isEmpty(javaScript.trim())) {
                show(surveyId, javaScript);
            }
        }
    }
}
