/*
 * Shows saved favourites in a WebView template and hands the template the path of a cached JSON
 * file. onCreate makes sure that file exists, writing an empty favourites Ressort if the cache has
 * none. handleTemplateState sends the path, or a failure call, once the page has reported ready
 * through the Favourite bridge and onCreate has finished. Readiness can arrive from the page or
 * from onResume in either order, so both call it; whichever runs last pushes the data and clears
 * the application's currentlyLoading flag.
 */
package com.branetra.news.modules.favourites;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.log.Log;

import java.io.File;
import java.util.ArrayList;

public class FavouritesOverviewFragment extends WebFragment {

    private static final String TAG = "DownloadFragment";
    private static final String EXTRA_PATH = "ARG_PATH";
    private String mLocalPathToJSON;
    private Cache mCache;
    private boolean mTemplateLoaded = false;
    private boolean mActivityLoaded = false;
    private boolean mLoadingFailed = false;

    public static Fragment newInstance() {
        return new FavouritesOverviewFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File file;
        mCache = Cache.getInstance(getActivity());
        // On first creation the path comes from the cache entry keyed by the favourites title;
        // after recreation it is taken from the saved state instead.
        if (savedInstanceState == null) {
            file = mCache.getFileFromCache(getString(R.string.titleFavourites));
            if (file == null) {
                mLocalPathToJSON = null;
            } else {
                mLocalPathToJSON = file.getAbsolutePath();
            }
        } else {
            mLocalPathToJSON = savedInstanceState.getString(EXTRA_PATH);
            file = new File(mLocalPathToJSON);
        }

        // A missing cache entry, or a file deleted since the state was saved, is replaced by a new
        // Ressort with an empty article list serialised with Gson, and the returned path replaces
        // the old one.
        if (file == null || !file.exists()) {
            Ressort favourites = new Ressort();
            favourites.addArticles(new ArrayList<>());

            mLocalPathToJSON = mCache.writeToCache(getString(R.string.titleFavourites), new Gson().toJson(favourites));
        }
        // An empty or null path left after the steps above makes handleTemplateState tell the page
        // that loading failed.
        mLoadingFailed = TextUtils.isEmpty(mLocalPathToJSON);

        mActivityLoaded = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        handleTemplateState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);
        mWebView = (CustomWebView) rootView.findViewById(R.id.webview);
        initWebView();
        mWebView.loadUrl(getString(R.string.favourites_template));
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_PATH, mLocalPathToJSON);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // templateCallback is a field initialised at construction, so it is already set when
        // onCreateView reaches this registration; the page calls the bridge under the name
        // Favourite.
        mWebView.addJavascriptInterface(new FavouritesWebInterface(getActivity(), templateCallback), "Favourite");
    }

    FavouritesWebInterface.Callback templateCallback = new FavouritesWebInterface.Callback() {
        @Override
        public void loadUrl(String url) {
            FavouritesOverviewFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean templateLoaded) {
            FavouritesOverviewFragment.this.setTemplateLoaded(templateLoaded);
        }

        @Override
        public void handleTemplateState() {
            FavouritesOverviewFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return FavouritesOverviewFragment.this.mLocalPathToJSON;
        }
    };

    @Override
    public void setTemplateLoaded(boolean templateLoaded) {
        mTemplateLoaded = templateLoaded;
    }

    @Override
    public void handleTemplateState() {
        Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);
        // Each onResume after both flags are set repeats the push, so the page receives the path
        // again on every return to this fragment.
        if (mTemplateLoaded && mActivityLoaded) {
            if (mLoadingFailed) {
                loadUrl("javascript:downloadNotSuccessful();");
                ((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
            } else {
                // The path is embedded between single quotes in the script; a path p becomes
                // addDownloadedJsonWithPath('p').
                loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
                ((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
            }
        }
    }
}
