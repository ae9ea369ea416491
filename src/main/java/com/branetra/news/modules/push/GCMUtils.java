package com.branetra.news.modules.push;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.branetra.news.GlobalSettings;
import com.branetra.news.utils.log.Log;

import java.io.IOException;

public class GCMUtils {

    private static final String TAG = "GCMUtils";

    private Context mContext;

    private static GCMUtils instance = null;

    /**
     * Keeps the application context, not the caller's, so the singleton never holds an Activity.
     * This lazy setup is not synchronized.
     */
    public static GCMUtils getInstance(Context context) {
        if (instance == null) {
            instance = new GCMUtils(context.getApplicationContext());
        }
        return instance;
    }

    public GCMUtils(Context context) {
        mContext = context;
    }

    public void handleGCMInit(final GCMCallback callback){
        int code = arePlayServicesSupportedByDevice();

        // Any result other than SUCCESS is passed straight to onFailure. The fragment uses that
        // code to decide whether to show the Play services error dialog.
        if (code == ConnectionResult.SUCCESS) {
            registerInBackground(callback);
        }
        else {
            callback.onFailure(code);
        }
    }

    public int arePlayServicesSupportedByDevice() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
    }

    /**
     * Gets the current registration ID for this application from the global settings.
     * <p>
     * Returns an empty string if no ID is stored or the app version changed;
     * registration is needed then.
     */
    public String getRegistrationId() {
        GlobalSettings settings = GlobalSettings.getInstance(mContext);
        String registrationId = settings.getPushRegistrationId();

        if (TextUtils.isEmpty(registrationId)) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = settings.getAppVersion();
        int currentVersion = getAppVersion();
        // The stored version is compared with the installed versionCode. After an update the old
        // ID counts as missing.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID in the global settings.
     */
    public void registerInBackground(final GCMCallback callback) {
        new AsyncTask<Void, String, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    // This is a blocking network call, so it runs in doInBackground.
                    String regid = gcm.register(GCMSenderIds.SENDER_ID);

                    // Persist the regID - no need to register again.
                    GlobalSettings settings = GlobalSettings.getInstance(mContext);
                    // Only the ID is stored here. getRegistrationId compares it against a stored
                    // app version, but that version is not written in this method.
                    settings.storePushRegistrationId(regid);
                    return regid;
                } catch (IOException ex) {
                    Log.e(TAG, "Error while gcm registration", ex);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                if (TextUtils.isEmpty(result)) {
                    // 500 is not a Play services status code. isUserRecoverableError is therefore
                    // expected to be false for it, and the fragment shows its alert dialog
                    // instead.
                    callback.onFailure(500);
                    return;
                }

                callback.onSuccess();
            }
        }.execute(null, null, null);
    }

    public static interface GCMCallback {
        public void onSuccess();

        public void onFailure(int code);
    }
}
