package com.branetra.news.modules.ressort.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.branetra.news.MainActivity;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.ressort.flip.RessortActivity;
import com.branetra.news.utils.FileUtils;
import com.branetra.news.utils.log.Log;

import java.io.File;

/**
 * The ressort screen of the list mode. It takes a ressort path (fetched like in RessortActivity)
 * or the local path of a cached ressort JSON file (extra ARG_PATH, as StartWebInterface sends it),
 * which is read here and handed to the fragment as MainActivity.ARG_RESSORT.
 */
public class RessortListActivity extends RessortActivity {

    private static final String TAG = "RessortListActivity";

    public static final String ARG_PATH = "ARG_PATH";

    public static IntentBuilder openRessort(String ressortPath) {
        return new IntentBuilder(MainActivity.ARG_RESSORT_PATH, ressortPath);
    }

    public static IntentBuilder openLocalRessort(String localPath) {
        return new IntentBuilder(ARG_PATH, localPath);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment reads the activity's intent in its onCreate, so the local file has to be
        // turned into a Ressort extra before the fragment is created by super.onCreate.
        Intent intent = getIntent();
        if (savedInstanceState == null && intent.hasExtra(ARG_PATH)
                && !intent.hasExtra(MainActivity.ARG_RESSORT)) {
            Ressort ressort = readLocalRessort(intent.getStringExtra(ARG_PATH));
            if (ressort != null) {
                intent.putExtra(MainActivity.ARG_RESSORT, ressort);
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Returns null when the path is empty or the file cannot be read or parsed; the fragment then
     * shows its download failed alert.
     */
    private Ressort readLocalRessort(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return null;
        }
        try {
            File file = new File(localPath);
            String json = FileUtils.getInstance(this).read(file).asString();
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            Ressort ressort = new Gson().fromJson(json, Ressort.class);
            if (ressort != null) {
                ressort.setLocalPath(file.getAbsolutePath());
            }
            return ressort;
        } catch (Exception e) {
            Log.w(TAG, "Could not read ressort " + localPath, e);
            return null;
        }
    }

    public static class IntentBuilder {

        private final String mKey;
        private final String mPath;
        private String mTitle;

        private IntentBuilder(String key, String path) {
            mKey = key;
            mPath = path;
        }

        public IntentBuilder withActionBarTitle(String title) {
            mTitle = title;
            return this;
        }

        public void now(Context context) {
            Intent intent = new Intent(context, RessortListActivity.class);
            intent.putExtra(mKey, mPath);
            if (!TextUtils.isEmpty(mTitle)) {
                intent.putExtra(MainActivity.ARG_ACTIONBAR_TITLE, mTitle);
            }
            // NEW_TASK lets a non-activity context, such as the web bridge, start it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
