/*
 * Connectivity helpers on a singleton that holds the application context. isOnline asks
 * ConnectivityManager about the active network. isReachable checks a URL with an HTTP request on a
 * new thread and reports through ConnectionCallback. The two sendIntentOfflineDialog methods
 * broadcast ACTION_OFFLINE_DIALOG, optionally with a message.
 */
package com.branetra.news.utils.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.branetra.news.utils.log.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class NetworkUtils {

    private static final String TAG = "NetworkUtils";

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String ACTION_OFFLINE_DIALOG = "ACTION_OFFLINE_DIALOG ";

    private static NetworkUtils instance;
    private Context mContext;

    private NetworkUtils(Context context) {
        mContext = context;
    }

    public static NetworkUtils getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkUtils(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * When offline, onFailed runs at once on the caller's thread. Otherwise the callbacks run on
     * the worker thread, so any UI work in them must be posted back to the main thread.
     */
    public void isReachable(final String urlString, final ConnectionCallback callback) {
        if (isOnline()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final URL url = convertToUrl(urlString);
                        if (url == null) {
                            // -1 marks failures that have no HTTP status: a URL that could not be
                            // converted, an I/O error, or being offline.
                            callback.onFailed(urlString, -1);
                            return;
                        }
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        try {
                            int responseCode = conn.getResponseCode();
                            // Only 200 counts as reachable. Any other status, for example 204 or
                            // 404, is passed to onFailed as networkError.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                callback.onSucceed(urlString);
                            } else {
                                callback.onFailed(urlString, responseCode);
                            }
                        } finally {
                            // Placing disconnect in finally releases the connection even if a
                            // callback throws.
                            conn.disconnect();
                        }
                    } catch (IOException e) {
                        com.branetra.news.utils.log.Log.w(TAG, "Connection failed to " + urlString, e);
                        callback.onFailed(urlString, -1);
                    }
                }
            }).start();
        } else {
            callback.onFailed(urlString, -1);
        }
    }

    private URL convertToUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(),
                    url.getPath(), url.getQuery(), url.getRef());
            return uri.toURL();
        }
        catch (Exception e) {
            // isReachable turns this null into onFailed with -1.
            e.printStackTrace();
            // in case of errors, null is returned
            return null;
        }
    }

    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            // if no network is available networkInfo will be null
            // otherwise check if we are connected
            if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                com.branetra.news.utils.log.Log.d(TAG, "User is online.");
                return true;
            }
            com.branetra.news.utils.log.Log.d(TAG, "User is offline.");
            return false;
        } catch (Exception e) {
            // Any failure here, such as a missing service, is reported as offline rather than
            // thrown.
            com.branetra.news.utils.log.Log.w(TAG, "Error: ", e);
            return false;
        }
    }

    public void sendIntentOfflineDialog() {
        Intent intent = new Intent(ACTION_OFFLINE_DIALOG);
        mContext.sendBroadcast(intent);
    }

    public void sendIntentOfflineDialog(int messageResId) {
        Intent intent = new Intent(ACTION_OFFLINE_DIALOG);
        // The resource is resolved to text here, so receivers read a plain string from
        // EXTRA_MESSAGE.
        intent.putExtra(EXTRA_MESSAGE, mContext.getString(messageResId));
        mContext.sendBroadcast(intent);
    }

    public interface ConnectionCallback {
        public void onSucceed(String url);
        public void onFailed(String url, int networkError);
    }
}
