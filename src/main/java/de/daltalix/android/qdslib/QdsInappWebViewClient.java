package de.daltalix.android.qdslib;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient of the survey invitation layer. The layer itself is loaded as data; a link the
 * page navigates to (http or https) opens in the browser instead of inside the layer.
 */
public class QdsInappWebViewClient extends WebViewClient {

    private static final String TAG = QdsInappWebViewClient.class.getCanonicalName();

    private final Context context;

    public QdsInappWebViewClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Older WebViews call this form. From API 24 the request form below is called instead.
        return openExternally(Uri.parse(url));
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return openExternally(request.getUrl());
    }

    private boolean openExternally(Uri uri) {
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            // false lets the WebView handle other schemes itself, such as data: links.
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The context is the application context, so the browser starts in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "shouldOverrideUrlLoading() - no browser for " + uri + ": " + e.getMessage());
        }
        // This returns true even without a browser, so an http or https link never loads inside
        // the layer.
        return true;
    }
}
