package com.branetra.news.basic;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.WebViewUtils;
import com.branetra.news.utils.image.ImageWebInterface;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.CustomWebViewClient;

/**
 * Base of the screens that show their content in a web template (a page that renders JSON).
 * A subclass inflates its layout, sets mWebView, calls initWebView() and loads the template page.
 * The page reports through its JavaScript bridge that it is ready (setTemplateLoaded(true) and
 * handleTemplateState()); the subclass reports that its data is there (mActivityLoaded, with the
 * local path of the JSON in mLocalPathToJSON, or mLoadingFailed). Once both are true,
 * handleTemplateState() hands the page the data.
 */
public abstract class WebFragment extends Fragment
        implements CustomWebViewClient.UriLoadingOverrider, ImageWebInterface.Callback {

    private static final String TAG = "WebFragment";

    private static final String JAVASCRIPT_SCHEME = "javascript:";

    protected CustomWebView mWebView;
    protected CustomWebChromeClient mChromeClient;

    /**
     * Local file path of the JSON the template is to show.
     */
    protected String mLocalPathToJSON;
    /**
     * The data is there (or its loading is over, see mLoadingFailed).
     */
    protected boolean mActivityLoaded = false;
    /**
     * The template page is loaded and ready for data.
     */
    protected boolean mTemplateLoaded = false;
    protected boolean mLoadingFailed = false;

    /**
     * Sets up mWebView: JavaScript and DOM storage for the templates, file access for the local
     * JSON files, and the app's WebViewClient, which hands links to shouldOverrideUriLoading.
     */
    protected void initWebView() {
        // mWebView must be set before this call; a null view is ignored.
        initWebView(mWebView);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void initWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        // The templates (file:///android_asset) read the JSON files by XMLHttpRequest.
        settings.setAllowFileAccessFromFileURLs(true);
        // This client hands links back to shouldOverrideUriLoading on this fragment.
        webView.setWebViewClient(new CustomWebViewClient(this));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A subclass may make its chrome client in initWebView after the base setup.
        if (mWebView != null && mChromeClient != null) {
            mWebView.setWebChromeClient(mChromeClient);
        }
    }

    public void setTemplateLoaded(boolean templateLoaded) {
        mTemplateLoaded = templateLoaded;
    }

    /**
     * Once both the template and the data are there, hands the page the data (or tells it that
     * loading failed). Until then it does nothing; it is called again when either side is done.
     */
    public void handleTemplateState() {
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);
        // Whichever side finishes last triggers delivery. The flags are not reset here, so a
        // further call after both are set sends the data again.
        if (!mTemplateLoaded || !mActivityLoaded) {
            return;
        }
        // A failure wins over a path: with mLoadingFailed set, the page gets downloadNotSuccessful
        // even if a path is set.
        if (mLoadingFailed) {
            loadUrl("javascript:downloadNotSuccessful();");
        } else if (!TextUtils.isEmpty(mLocalPathToJSON)) {
            // The path is placed between single quotes as it stands, so it must contain no single
            // quote or backslash.
            loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
        }
    }

    /**
     * Loads url in mWebView on the UI thread, so it may be called from the JavaScript bridge's
     * thread. A "javascript:" url is run in the current page; any other url is loaded as a page.
     * Does nothing when the fragment is detached or has no web view.
     */
    public void loadUrl(final String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        FragmentActivity activity = getActivity();
        // A detached fragment has no activity; the call is dropped, not queued.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, because the view may be gone by the time the
                // runnable runs.
                if (mWebView == null) {
                    return;
                }
                if (url.startsWith(JAVASCRIPT_SCHEME)) {
                    // The scheme prefix is cut off: "javascript:f();" runs "f();".
                    WebViewUtils.evaluateJavascript(mWebView, url.substring(JAVASCRIPT_SCHEME.length()));
                } else {
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    /**
     * Web links (http, https) are loaded in the web view itself; any other scheme (mailto:, tel:,
     * market:, ...) is handed to the app that handles it.
     *
     * @return whether the uri was handled here, so the web view must not load it
     */
    @Override
    public boolean shouldOverrideUriLoading(Uri uri) {
        String scheme = uri.getScheme();
        // A null scheme, http, https (or any scheme starting with "http") and file stay in the web
        // view. The local templates are file urls.
        if (scheme == null || scheme.startsWith("http") || scheme.equals("file")) {
            return false;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            // Without an activity nothing can be started, so the web view loads the uri itself.
            return false;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app for " + uri, e);
        }
        // Returns true even when no app accepts the uri, so the web view never tries to load it.
        return true;
    }

    /**
     * Called once the page's first images are in (ImageWebInterface.Callback), or at once when
     * there are no images. Nothing to do by default.
     */
    @Override
    public void onImagesLoaded() {
    }
}
