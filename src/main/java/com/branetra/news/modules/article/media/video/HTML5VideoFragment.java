/*
 * Plays a video in a WebView by loading an HTML template and calling the template's JavaScript.
 * The Video is read from the host activity's intent. Page script reaches mVideoWebViewCallback
 * through the "Video" interface. setTemplateLoaded records readiness, and handleTemplateState then
 * either passes the video as JSON to playVideo or calls the page's isReady(). jsonLoaded unlocks
 * rotation, and stop closes the activity. The first handleTemplateState call comes from
 * onViewCreated.
 */
package com.branetra.news.modules.article.media.video;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.CustomWebChromeClient;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Video;
import com.branetra.news.modules.media.VideoWebInterface;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.WebViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HTML5VideoFragment extends WebFragment {

    public static final String VIDEO = "VIDEO";
    private Video mVideo;
    private LinearLayout mFullScreenLayout;

    public static Fragment newFragment() {
        return new HTML5VideoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Video must be in the activity's intent under VIDEO. It is read once, here.
        mVideo = getActivity().getIntent().getParcelableExtra(VIDEO);
        // A video opened by its id alone (VideoActivity.openVideo) has no name; trackers need one.
        TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_video,
                mVideo.getName() != null ? mVideo.getName() : mVideo.getVideoId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview_video, container, false);
        rootView.setBackgroundColor(Color.TRANSPARENT);

        mWebView = (CustomWebView) rootView.findViewById(R.id.videoWebView);
        mFullScreenLayout = (LinearLayout) rootView.findViewById(R.id.videoContainer);
        // initWebView hands both views on, so both lookups must come first.
        initWebView();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If the template has not reported itself loaded yet, this first check calls isReady() in
        // the page instead of starting playback.
        mVideoWebViewCallback.handleTemplateState();
    }

    @Override
    public void initWebView() {
        super.initWebView(mWebView);

        WebSettings settings = mWebView.getSettings();

        // File and content URLs are allowed. From API 16 on, pages loaded from file URLs may not
        // read other files or other origins.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Page script reaches this object under the global name "Video".
        mWebView.addJavascriptInterface(new VideoWebInterface(getActivity(), mVideoWebViewCallback), "Video");
        // The fullscreen container goes to the chrome client. Both view callbacks are empty, so
        // nothing else is hidden or shown around fullscreen.
        mWebView.setWebChromeClient(new CustomWebChromeClient(getActivity(), mFullScreenLayout, new CustomWebChromeClient.Callback() {
            @Override
            public void hideContentView() {

            }

            @Override
            public void showContentView() {

            }
        }));

        mWebView.loadUrl(getString(R.string.video_template));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Tells the page the new orientation and shows the action bar in portrait or hides it in
        // landscape. This assumes the host is a DialogActionBarActivity; any other orientation
        // value changes nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mWebView.loadUrl("javascript:rotateTo('portrait');");
            ((DialogActionBarActivity) getActivity()).getSupportActionBar().show();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mWebView.loadUrl("javascript:rotateTo('landscape');");
            ((DialogActionBarActivity) getActivity()).getSupportActionBar().hide();
        }
    }

    VideoWebInterface.Callback mVideoWebViewCallback = new VideoWebInterface.Callback() {
        @Override
        public void setTemplateLoaded(boolean templateLoaded) {
            // The inherited flag that handleTemplateState checks before it plays.
            mTemplateLoaded = templateLoaded;
        }

        @Override
        public void handleTemplateState() {

            // Once the fragment is detached, there is no activity to run on, so nothing happens.
            if (getActivity() == null) return;

            // Callbacks can arrive off the main thread, while WebView calls must run on the UI
            // thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        if (mVideo != null && mTemplateLoaded) {
                            try {
                                // Gson serialises the video, and JSONObject allows one key to be
                                // removed. Its text is then placed inline, giving a script such as
                                // playVideo( {...} );.
                                JSONObject videoJsonObject = new JSONObject(new Gson().toJson(mVideo));
                                // The page receives every serialised field except this one.
                                videoJsonObject.remove("issueSourceCreated");

                                WebViewUtils.evaluateJavascript(mWebView, "playVideo( " + videoJsonObject + " );");
                                mWebView.scrollTo(0, 0);

                            } catch (JSONException e) {
                                // If the JSON cannot be built, a short toast is shown and stop
                                // closes the activity.
                                Toast.makeText(getActivity(), "Video kann zur Zeit nicht abgespielt werden", Toast.LENGTH_SHORT).show();
                                stop();
                            }
                        } else {
                            WebViewUtils.evaluateJavascript(mWebView, "isReady();");
                        }
                    } catch (Exception ignored) {}
                }
            });
        }

        @Override
        public void jsonLoaded() {
            // After half a second the view is scrolled back to the top and rotation is unlocked,
            // on the UI thread, unless the screen was left meanwhile.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) return;
                    mWebView.scrollTo(0, 0);
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }, 500);

        }

        @Override
        public void stop() {
            // Needs an attached activity; unlike handleTemplateState, there is no null check here.
            mWebView.loadUrl("");
            getActivity().finish();
        }
    };

    /**
     * HTML5VideoActivity calls this on back and on pause, before it finishes.
     */
    public void stopVideo() {
        mVideoWebViewCallback.stop();
    }
}
