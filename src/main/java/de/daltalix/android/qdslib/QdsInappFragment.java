/*
 * Shows a survey invitation as a retained Fragment: a WebView running the JavaScript given to
 * newInstance, over a half-transparent black background. newInstance stores the Activity and the
 * script in static fields, so every instance shares them and the most recent call decides them.
 * The page calls back into QdsInappJsInterfaceClass under the name "Android", which stores a
 * waypoint URL and a sample type name. On Back, this fragment reads those values by reflection and
 * sends a CLOSE waypoint through QdsInappWayPointTask. When the view is destroyed, the fragment
 * found in the activity's content container is removed.
 */
package de.daltalix.android.qdslib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class QdsInappFragment extends Fragment {
    private static final String TAG = QdsInappFragment.class.getCanonicalName();

    /**
     * Weak so that a static field does not keep a finished Activity in memory; onCreateView
     * replaces it with the current activity.
     */
    private static WeakReference<Activity> weakReferenceActivity;

    /**
     * Script body placed verbatim inside the page's script tag; it must be set through newInstance
     * before the view is created.
     */
    private static String javaScript;

    /**
     * The arguments Bundle is empty; all the input travels through the static fields set here.
     */
    public static QdsInappFragment newInstance(Activity activity, String javaScriptFromUTGL) {
        weakReferenceActivity = new WeakReference<Activity>(activity);

        javaScript = javaScriptFromUTGL;

        QdsInappFragment qdsInappFragment = new QdsInappFragment();

        Bundle args = new Bundle();
        qdsInappFragment.setArguments(args);

        return qdsInappFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes; the view is built anew for each activity.
        setRetainInstance(true);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context aContext;
        aContext = null;
        // After a configuration change the retained fragment serves the new activity.
        weakReferenceActivity = new WeakReference<Activity>(getActivity());
        try {
            // When getActivity() returns null, get() yields null and this call throws a
            // NullPointerException. The catch below handles that by showing no view.
            aContext = weakReferenceActivity.get().getApplicationContext();
        } catch (NullPointerException e) {
            Log.e(TAG, "onCreateView() - Activity's context is null. Survey invitation not displayed: " +
                    e.getMessage());
            return null;
        }

        // inflate the layout for this fragment
        LayoutInflater mInflater = LayoutInflater.from(aContext);
        final View v = mInflater.inflate(R.layout.lib_webview, container, false);

        v.setFocusableInTouchMode(true);
        v.requestFocus();
        // Returning false leaves the key event unconsumed, so Back still reaches the activity
        // after the waypoint check.
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                clickBackButtonEvent(keyCode, event);
                return false;
            }
        });


        if (aContext != null) {
            // Alpha 127 of 255 gives black at about half opacity behind the transparent WebView.
            v.setBackgroundColor(Color.argb(127, 0, 0, 0));
            WebView myWebView = (WebView) v.findViewById(R.id.libwebView);

            // use javascript in web view
            myWebView.getSettings().setJavaScriptEnabled(true);

            // register class containing methods to be exposed to JavaScript
            QdsInappJsInterfaceClass jsInterface = new QdsInappJsInterfaceClass(weakReferenceActivity.get());
            // The injected script reaches showAlert and sendLayerEvent through the global object
            // named "Android".
            myWebView.addJavascriptInterface(jsInterface, "Android");

            // override webview client
            WebViewClient webViewClient = new QdsInappWebViewClient(aContext);
            myWebView.setWebViewClient(webViewClient);

            myWebView.setBackgroundColor(Color.TRANSPARENT);

            // The page is passed base64-encoded, with "base64" named as the encoding, so
            // characters such as # or % in the script are not read as URL syntax. getBytes uses
            // the platform's default charset.
            String html = "<html>\n" +
                    "<head>\n" +
                    "    <meta charset=\\\"utf-8\\\">\n" +
                    "    <meta name=\"viewport\" content=\"initial-scale=1.0, width=device-width\">\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "<div>\n" +
                    "    <script>" + javaScript + "</script>\n" +
                    "</div>\n" +
                    "</body>\n" +
                    "</html>\n";

            // load URL
            myWebView.loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64");
            return v;

        } else {
            return null;
        }
    }

    @Override
    public void onDestroyView() {
        // Runs only when a view was built and the fragment is retained, so the null path from
        // onCreateView removes nothing.
        if (getView() != null && getRetainInstance()) {
            FragmentManager fragmentManager = weakReferenceActivity.get().getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Looks the fragment up by the id of the activity's android.R.id.content view, so it
            // removes whichever fragment sits in that container.
            int containerViewId = weakReferenceActivity.get().findViewById(android.R.id.content).getId();
            Fragment myFragment = fragmentManager.findFragmentById(containerViewId);
            fragmentTransaction.remove(myFragment);
            try {
                // Committing after the activity has saved its state throws IllegalStateException;
                // that case is only logged.
                fragmentTransaction.commit();
            } catch ( IllegalStateException e) {
                Log.e(TAG, "onDestroyView() - " +
                        "Could not commit fragmentTransaction for closing survey invitation: " +
                        e.getMessage());
            }
        }
        super.onDestroyView();
    }

    // BEGIN: methods for AmazonFireTV support
    /**
     * If the sample type is <b>iamdefiretv</b>, pressing the Back key sends the
     * CLOSE waypoint event.
     */
    private String clickBackButtonEvent(int keyCode, KeyEvent keyEvent){
        String sampleTypeName = "";
        try {
            // When the field cannot be read the value is null, and the equals call then throws the
            // NullPointerException caught below.
            sampleTypeName  = (String) readStaticFieldFromQdsInappJsInterfaceClass("sampleTypeName");
            // Checking ACTION_DOWN sends one CLOSE per press instead of one each for key down and
            // key up.
            if (sampleTypeName.equals("iamdefiretv") && keyEvent.getAction() == KeyEvent.ACTION_DOWN){
                switch (keyCode){
                    case KeyEvent.KEYCODE_BACK:
                        sendWaypointCloseEvent();
                }
            }
        }
        catch (NullPointerException e){
            Log.e(TAG, "iamTypeField is null: " + e.getMessage());
        }
        // onKey ignores this return value.
        return sampleTypeName;
    }

    /**
     * Reading data from static type of the class QdsInappJsInterfaceClass.
     */
    private Object readStaticFieldFromQdsInappJsInterfaceClass(String fieldname){
        Field field;

        Object retObject=null;
        try {
            // Reads a private static field of QdsInappJsInterfaceClass by name. For a static field
            // the object passed to get is ignored, so passing the Class object works.
            field = QdsInappJsInterfaceClass.class.getDeclaredField(fieldname);
            field.setAccessible(true);

            retObject = field.get(QdsInappJsInterfaceClass.class);

            // Turns access checking back on after the read. If an exception is thrown this line is
            // skipped and null is returned.
            field.setAccessible(false);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return retObject;
    }

    /**
     * Sends the CLOSE waypoint request.
     *
     * This method is called by method: clickBackButtonEvent()
     */
    private void sendWaypointCloseEvent(){
        // reading waypointUrl from QdsInappJsInterfaceClass, where the waypointUrl was
        // set by sendLayerEvent()
        String waypointUrl = (String) readStaticFieldFromQdsInappJsInterfaceClass("waypointUrl");
        // The task appends "CLOSE" to the stored URL. If sendLayerEvent never ran, the URL is the
        // empty string and the request fails with a logged MalformedURLException.
        new QdsInappWayPointTask(waypointUrl, "CLOSE").execute();

    }
    // END: methods for AmazonFireTV support

}
