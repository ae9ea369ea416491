/*
 * Intercepts WebView navigation and errors. Links with the app's own scheme prefix are consumed in
 * place, other parseable URIs are offered to a caller-supplied UriLoadingOverrider, and any SSL
 * error cancels the load.
 */
package com.branetra.news.utils.network;

import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.article.events.OnToggleTrackingDialogEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = "CustomWebViewClient";

    private final UriLoadingOverrider uriLoadingOverrider;

    public CustomWebViewClient(final UriLoadingOverrider uriLoadingOverrider) {
        this.uriLoadingOverrider = uriLoadingOverrider;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // A short toast appears only while the app flags a video view as open and the error
        // description contains the fixed marker. All other errors are ignored silently.
        if (CustomApplication.getInstance().isVideoViewOpenNow.get()) {
            if(description.contains("brightcove"))
                Toast.makeText(view.getContext(), R.string.webview_error_video, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.d(TAG, "page loading loading status: 'loaded'");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (TextUtils.isEmpty(url)) {
            // Returning false for a null or empty URL lets the WebView handle it itself.
            return false;
        }
        // App-scheme links always return true, so the WebView never tries to load them. Only links
        // containing the toggle-tracking command post OnToggleTrackingDialogEvent.
        if (url.startsWith("newscopenewsapp")) {
            if(url.contains("TrackCommand.toggleTracking"))
                EventBus.getDefault().post(new OnToggleTrackingDialogEvent());
            return true;
        } else {
            boolean urlWasHandled = false;
            final Uri uri = Uri.parse(url);
            if (uri != null) {
                // Whatever the overrider returns is passed straight back, so false lets the
                // WebView load the URL normally.
                urlWasHandled = uriLoadingOverrider.shouldOverrideUriLoading(uri);
            }
            return urlWasHandled;
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }

    public interface UriLoadingOverrider {
        boolean shouldOverrideUriLoading(final Uri uri);
    }

}
