/*
 * The object that the survey WebView's JavaScript calls. showAlert closes the layer for OPT_OUT or
 * LATER. For PARTICIPATE it opens the text after "---" in a browser when that text is an http or
 * https URI with a host, then closes the layer. sendLayerEvent stores the waypoint URL and sample
 * type in static fields, which QdsInappFragment reads by reflection when Back is pressed. The
 * keywords are tested as substrings in a fixed order, so a string containing both OPT_OUT and
 * PARTICIPATE is handled as OPT_OUT.
 */
package de.daltalix.android.qdslib;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class QdsInappJsInterfaceClass {

    private Activity activity;

    private static final String TAG = QdsInappJsInterfaceClass.class.getCanonicalName();

    // BEGIN: Attributes for AmazonFireTV support
    private static String waypointUrl = "";
    /**
     * Static, so the values outlive this instance and can be read by field name from the fragment.
     */
    private static String sampleTypeName = "";
    // END: Attributes for AmazonFireTV support

    public QdsInappJsInterfaceClass(Activity activity) {
        this.activity = activity;
    }

    /**
     * Methods called from JavaScript run on a thread belonging to the WebView, not on the UI
     * thread.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface()
    public void showAlert(String dataString) {
        if (dataString.contains("OPT_OUT")) {
            removeFragment();

        } else if (dataString.contains("LATER")) {
            removeFragment();

        } else if (dataString.contains("PARTICIPATE")) {
            String jsURL = createJsURLFromData(dataString);

            // Surrounding whitespace is trimmed, so "PARTICIPATE--- abc " yields "abc".
            Uri uri = Uri.parse(jsURL.trim());
            if (isWebUri(uri)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(intent);
            } else {
                Log.e(TAG, "showAlert() - unsupported survey URL scheme: " + uri.getScheme());
            }
            removeFragment();
        }
    }

    @SuppressWarnings("unused")
    @JavascriptInterface()
    public void sendLayerEvent(String data, String waypointsUrl, String samplename) {
        waypointUrl = waypointsUrl;
        // Overwritten on every call, so the most recent layer event decides the Back-key
        // behaviour.
        sampleTypeName = samplename;


        if (data.contains("LATER")) {
            removeFragment();
        }

    }


    private static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        // Only http and https URIs with a non-empty host are opened; a scheme-less or other-scheme
        // string is logged and skipped.
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    private String createJsURLFromData(String dataString) {
        // the URL follows the "---" separator
        int i = dataString.indexOf("---");
        // Without a "---" separator, indexOf returns -1 and the substring starts at index 2. For
        // example, "PARTICIPATEx" gives "RTICIPATEx", which isWebUri then rejects.
        return dataString.substring(i + 3, dataString.length());
    }

    private void removeFragment() {
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Same container lookup as the fragment's onDestroyView, so both paths remove the same
        // fragment.
        int containerViewId = activity.findViewById(android.R.id.content).getId();
        Fragment myFragment = fragmentManager.findFragmentById(containerViewId);
        // The layer may be closed already.
        if (myFragment == null) {
            return;
        }
        fragmentTransaction.remove(myFragment);
        try {
            // Commit only schedules the removal. After the activity has saved its state it throws,
            // and that is only logged.
            fragmentTransaction.commit();
        } catch ( IllegalStateException e) {
            Log.e(TAG, "removeFragment() - " +
                    "Could not commit fragmentTransaction for closing survey invitation: " +
                    e.getMessage());
        }
    }

}
