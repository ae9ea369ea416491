/*
 * Shows a media center in a web view template and feeds it data fetched by MediaCenterFetcherTask,
 * restored from saved state, or passed in the launching intent. Rendering needs two flags:
 * mTemplateLoaded, set when the page calls the bridge, and mActivityLoaded, set once data or a
 * failure is known. handleTemplateState runs after each of them, and only the later call pushes
 * data into the page. The page calls back through the bridge registered as "Media" and
 * templateCallback to fetch further pages, open videos and close them. A video that was not opened
 * stays in openVideo and is retried in onResume. The screen stays locked to portrait except while
 * a video is being opened.
 */
package com.branetra.news.modules.media;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.branetra.auth.Authenticator;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.MediaCenter;
import com.branetra.news.model.Video;
import com.branetra.news.modules.article.media.video.VideoActivity;
import com.branetra.news.utils.WebViewUtils;
import com.branetra.news.utils.cache.MediaCenterFetcherTask;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.List;

public class MediaCenterFragment extends WebFragment {

    /**
     * Media center instance arguments identifier
     */
    public static final String ARG_MEDIA = "ARG_MEDIA";

    /**
     * Media center local path instance arguments identifier
     */
    private static final String ARG_LOCAL_PATH = "ARG_LOCAL_PATH";

    /**
     * Log tag
     */
    private static final String TAG = "MediaCenterFragment";

    /**
     * Media center instance
     */
    private MediaCenter mMediaCenter;

    /**
     * Web interface reference
     */
    private MediaCenterWebInterface mediaCenterWebInterface;

    /**
     * Video object to open after authentication
     */
    private Video openVideo = null;

    /**
     * Creates a new instance of media center fragment
     * @return Fragment instance
     */
    public static Fragment newInstance() {
        Fragment fragment = new MediaCenterFragment();

        // Set fragment's arguments
        Bundle args = new Bundle();
        // The bundle stays empty; onCreate reads the media center from the activity's intent
        // instead.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore after process death: the fetched data or its local path comes back, and
        // onViewCreated then renders it without fetching again.
        if (savedInstanceState != null) {
            mMediaCenter = savedInstanceState.getParcelable(ARG_MEDIA);
            mLocalPathToJSON = savedInstanceState.getString(ARG_LOCAL_PATH);
            mLoadingFailed = false;
        } else {
            // Needs an attached activity; a caller can pass a ready MediaCenter under ARG_MEDIA to
            // skip the download.
            Intent intent = getActivity().getIntent();

            if (intent.hasExtra(ARG_MEDIA)) {
                mMediaCenter = intent.getParcelableExtra(ARG_MEDIA);
            }
        }

        // A retained fragment keeps its fields through activity recreation, so onCreate is not
        // rerun there and fetched pages are not lost.
        setRetainInstance(true);
        lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
    }

    /**
     * Sets orientation of the screen
     * Argument can be: Configuration.ORIENTATION_LANDSCAPE, Configuration.ORIENTATION_PORTRAIT or
     * anything else to restore whatever default orientation you like to have
     * @param orientation new orientation for the screen
     */
    private void lockScreenRotation(int orientation) {
        // Any value other than the two orientation constants, such as ORIENTATION_UNDEFINED used
        // before opening a video, releases the lock with SCREEN_ORIENTATION_UNSPECIFIED.
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default: getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The host must be a DialogActionBarActivity; any other orientation value leaves the
        // action bar as it is.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ((DialogActionBarActivity) getActivity()).getSupportActionBar().hide();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            ((DialogActionBarActivity) getActivity()).getSupportActionBar().show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_media, container, false);
        mWebView = (CustomWebView) view.findViewById(R.id.webview);
        // The "Media" interface must be registered before the template loads, or the page's ready
        // call would have nothing to reach.
        initWebView();
        mWebView.loadUrl(getString(R.string.mediacenter_template));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fetching happens only when there is nothing to show; otherwise data is marked ready at
        // once, and if the template is not yet ready its later ready call does the rendering.
        if (mMediaCenter == null && TextUtils.isEmpty(mLocalPathToJSON)) {
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
            MediaCenterFetcherTask mediaCenterFetcherTask = new MediaCenterFetcherTask(getActivity(), mOnMediaCenterLoaded);
            // Only the first page is fetched by file name; later pages use the next result URL in
            // loadNext.
            mediaCenterFetcherTask.execute(new String[]{ "media-center_1.json" });
        } else {
            mActivityLoaded = true;
            ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
            handleTemplateState();
        }
    }

    /**
     * A callback which gets called when data is fetched
     */
    MediaCenterFetcherTask.Callback mOnMediaCenterLoaded = new MediaCenterFetcherTask.Callback() {
        @Override
        public void oneFetched(MediaCenter media) {
            // A null result means the fetch failed; mActivityLoaded is still set so
            // handleTemplateState can tell the page, and the dialog's last text differs only by
            // whether the device is online.
            if (media == null) {
                mActivityLoaded = true;
                mLoadingFailed = true;

                if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity())
                            .openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_media, R.string.empty);
                }
                else {
                    ((DialogActionBarActivity) getActivity())
                            .openAlertDialog(R.string.title_info, R.string.downloadFailed, R.string.message_media, R.string.device_is_offline);
                }
                handleTemplateState();
            } else {
                // The first page replaces, later pages merge: with page one pointing to URL A,
                // loadNext fetches A; if A points to B, the model then holds both pages' galleries
                // and videos and next URL B.
                if (mMediaCenter == null) {
                    mMediaCenter = media;
                } else {
                    mMediaCenter.setNextResultURL(media.getNextResultURL());
                    mMediaCenter.addGalleries(media.getGalleries());
                    mMediaCenter.addVideos(media.getVideos());
                }

                // Overwritten on every successful fetch, so it always refers to the latest page.
                mLocalPathToJSON = media.getLocalPath();

                mActivityLoaded = true;
                mLoadingFailed = false;
                // Each page triggers a full push: the whole merged model is serialized again, not
                // just the new items.
                handleTemplateState();
            }
        }

        /**
         * Unused here
         * @param media List of all fetched media centers
         */
        @Override
        public void allFetched(List<MediaCenter> media) {

        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Together with the retained instance, this covers process death, where onCreate reads
        // these keys back.
        outState.putParcelable(ARG_MEDIA, mMediaCenter);
        outState.putString(ARG_LOCAL_PATH, mLocalPathToJSON);
        super.onSaveInstanceState(outState);
    }

    /**
     * Initializes the web view for interaction with html
     * Templates are using field "Media", basically if you open
     * a class to see how it's made, then if I define "Media" here
     * in android, it will be in javascript window.Media, so any fields
     * you have here, are also available from there
     */
    @Override
    protected void initWebView() {
        super.initWebView();
        // templateCallback is set by a field initializer, so it already exists when onCreateView
        // calls this.
        mediaCenterWebInterface = new MediaCenterWebInterface(getActivity(), templateCallback);
        mWebView.addJavascriptInterface(mediaCenterWebInterface, "Media");
    }

    @Override
    public void setTemplateLoaded(boolean templateLoaded) {
        // Only stores the flag; callers must call handleTemplateState afterwards, as the bridge
        // does.
        mTemplateLoaded = templateLoaded;
    }

    @Override
    public void handleTemplateState() {
        // Two conditions must both hold: the template reports it is ready, and the data is there
        // (or its loading failed). Whichever comes last triggers the data push.
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);

        if (mTemplateLoaded && mActivityLoaded) {
            ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
            // On failure the page gets the error call, the app-wide loading flag is cleared, and
            // no data is sent.
            if (mLoadingFailed) {
                loadUrl("javascript:downloadNotSuccessful();");
                ((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
                return;
            }

            // Reached when only a path is known, for example after restoring a state whose model
            // was null; the page then loads the JSON from that path itself.
            if (mMediaCenter == null) {
                loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
            } else {
                Gson gson = new Gson();
                // The Gson output is placed straight into the script as the object-literal
                // argument of addJson.
                loadUrl("javascript:addJson(" + gson.toJson(mMediaCenter) + ")");
            }

            ((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
        }
    }

    /**
     * Callback from MediaCenterWebInterface
     **/
    MediaCenterWebInterface.Callback templateCallback = new MediaCenterWebInterface.Callback() {

        @Override
        public void loadUrl(String url) {
            MediaCenterFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean templateLoaded) {
            MediaCenterFragment.this.setTemplateLoaded(templateLoaded);
        }

        @Override
        public void handleTemplateState() {
            MediaCenterFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return mLocalPathToJSON;
        }

        @Override
        public void loadNext() {
            // Does nothing before the first page arrives or once the next URL is empty; results go
            // through the same merge path in mOnMediaCenterLoaded.
            if (mMediaCenter != null) {
                String nextUrl = mMediaCenter.getNextResultURL();
                if (!TextUtils.isEmpty(nextUrl)) {
                    MediaCenterFetcherTask mediaCenterFetcherTask = new MediaCenterFetcherTask(getActivity(), mOnMediaCenterLoaded);
                    mediaCenterFetcherTask.execute(nextUrl);
                }
            }
        }

        @Override
        public void jsonLoaded() {

        }

        @Override
        public void openVideo(final String vId) {
            // JavaScript bridge calls arrive off the UI thread, so the web view and activity work
            // is posted to it.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMediaCenter == null) {
                        return;
                    }

                    // Remembers the requested video; it is cleared only when access is allowed, so
                    // a denied or skipped request is retried from onResume.
                    openVideo = mMediaCenter.findVideoById(vId);
                    WebViewUtils.evaluateJavascript(mWebView, "resetSelection();");
                    final FragmentActivity activity = MediaCenterFragment.this.getActivity();
                    final String actualVideoId = openVideo != null ? openVideo.getVideoId() : null;
                    // Without a non-empty id, an attached activity and brightcoveEnabled, nothing
                    // opens and openVideo stays set.
                    if (!TextUtils.isEmpty(actualVideoId) && activity != null && VideoActivity.brightcoveEnabled(activity))
                        Authenticator.getInstance(activity).checkSection(-2, new Authenticator.OnAuthenticationFinished() {
                            @Override
                            public void onAllowed(Context context) {
                                openVideo = null;
                                final FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    // The portrait lock is released before the video starts;
                                    // closeVideo locks it again.
                                    lockScreenRotation(Configuration.ORIENTATION_UNDEFINED);
                                    VideoActivity.openVideo(activity, actualVideoId);
                                }
                            }

                            @Override
                            public void onNotAllowed() {
                            }
                        }, actualVideoId, null, null);
                }
            });

        }

        @Override
        public void openVideoIfAccess() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the remembered openVideo rather than an id from the page; here a denial
                    // clears it, so each pending video is retried once.
                    if (mMediaCenter == null) {
                        return;
                    }
                    WebViewUtils.evaluateJavascript(mWebView, "resetSelection();");
                    final FragmentActivity activity = MediaCenterFragment.this.getActivity();
                    final String actualVideoId = openVideo != null ? openVideo.getVideoId() : null;
                    if (!TextUtils.isEmpty(actualVideoId) && activity != null && VideoActivity.brightcoveEnabled(activity))
                        Authenticator.getInstance(activity).checkSection(-2, new Authenticator.OnAuthenticationFinishedDoNotOpenOfferPage() {
                            @Override
                            public void onAllowed(Context context) {
                                openVideo = null;
                                final FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    lockScreenRotation(Configuration.ORIENTATION_UNDEFINED);
                                    VideoActivity.openVideo(activity, actualVideoId);
                                }
                            }

                            @Override
                            public void onNotAllowed() {
                                openVideo = null;
                            }
                        }, actualVideoId, null, null);
                }
            });
        }

        @Override
        public void closeVideo() {
            // Called when the page reports the video stopped, restoring the portrait lock from
            // onCreate.
            lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
        }

    };

    @Override
    public void onResume() {
        super.onResume();

        // Retries a video whose earlier access check did not open it, for example when returning
        // from another screen.
        if (openVideo != null) {
            templateCallback.openVideoIfAccess();
        }

        // mediaCenterWebInterface is set in initWebView from onCreateView, which runs before
        // onResume; a gallery left pending by an earlier check is retried here.
        mediaCenterWebInterface.checkAndOpenGallery();
    }

    public void cancelMedia() {
    }

}
