/*
 * Shows the start page as a web template and feeds it downloaded start data. onCreateView loads
 * the template, and its script reports readiness through the "Start" bridge, which sets
 * mTemplateLoaded. A fetch job's event, delivered on the main thread, sets mActivityLoaded and
 * mLocalPathToJSON. handleTemplateState hands the JSON path to the page only once both flags are
 * true, so the two can arrive in either order. Refreshes come from onStart, from onResume when the
 * data is over 15 minutes old, from the refresh menu item and from a connectivity receiver;
 * mIsRefreshing blocks the menu and receiver paths while a fetch is pending.
 */
package com.branetra.news.modules.start.list;

import android.app.Activity;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.Section;
import com.branetra.news.model.StartData;
import com.branetra.news.modules.push.GCMChannelClient;
import com.branetra.news.modules.start.event.OnChangeToFlipEvent;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.SettingsService;
import com.branetra.news.utils.cache.StartDataFetcherJob;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;

public class StartListFragment extends WebFragment {

    private static final String TAG = "StartListFragment";
    private static final String EXTRA_POSITION = "EXTRA_POSITION";

    /**
     * mTemplateLoaded and mActivityLoaded are the two gates handleTemplateState waits on;
     * mLoadingFailed decides which script call it makes once both are set.
     */
    private boolean mTemplateLoaded = false;
    private boolean mActivityLoaded = false;
    private boolean mLoadingFailed = false;
    private StartData mStartData;
    private LoadingBroadcastReceiver mNetworkBroadcastReceiver;
    private String mLocalPathToJSON;

    /**
     * Starts true, so the menu item and the connectivity receiver do nothing until a first fetch
     * result arrives; only onEventMainThread clears it.
     */
    private AtomicBoolean mIsRefreshing = new AtomicBoolean(true);

    private JobManager mJobManager;

    /**
     * The drawer position travels in the arguments and is read back in onAttach, so instances must
     * be built here or getArguments() would be null there.
     */
    public static Fragment newInstance(int number) {
        StartListFragment fragment = new StartListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_POSITION, number);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // When the list start page is disabled in settings, an event asks for the flip view
        // instead, but attachment still goes on and reports the section.
        if(!GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
            EventBus.getDefault().post(new OnChangeToFlipEvent());
        }
        ((MainActivity)activity).onSectionAttached(getArguments().getInt(EXTRA_POSITION));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJobManager = CustomApplication.getInstance().getJobManager();
        setHasOptionsMenu(true);
        // A retained instance keeps mStartData, the flags and mLocalPathToJSON across
        // configuration changes, while onCreateView rebuilds the web view and reloads the
        // template.
        setRetainInstance(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.start_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause() {
        // The receiver is created in onResume, so these calls must stay paired; the platform
        // throws when unregistering a receiver that is not registered.
        getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        mNetworkBroadcastReceiver = null;
        ((DialogActionBarActivity)getActivity()).hideLoadingOverlay();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A refresh is skipped when the list page is disabled (switching to the flip view), when
        // offline (with an alert), or while a fetch is still pending.
        if(item.getItemId() == R.id.menu_item_refresh) {
            if(!GlobalSettings.getInstance(getActivity()).isStartListEnabled()) {
                EventBus.getDefault().post(new OnChangeToFlipEvent());
                return super.onOptionsItemSelected(item);
            }
            if(! NetworkUtils.getInstance(getActivity()).isOnline()) {
                ((DialogActionBarActivity)getActivity()).openAlertDialog(R.string.title_info, R.string.device_is_offline_complete);
                return super.onOptionsItemSelected(item);
            }
            if(mIsRefreshing.get()) {
                return super.onOptionsItemSelected(item);
            }
            refresh();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Queues list data at high priority and flip data at low priority; only the list result is
     * used here, because onEventMainThread ignores flip events.
     */
    private void refresh(){
        mIsRefreshing.set(true);
        ((DialogActionBarActivity)getActivity()).showLoadingOverlay(R.string.info, R.string.sync_data_message);
        mJobManager.addJobInBackground(new StartDataFetcherJob(StartDataFetcherJob.LIST_DATA, Priority.HIGH, getActivity()));
        mJobManager.addJobInBackground(new StartDataFetcherJob(StartDataFetcherJob.FLIP_DATA, Priority.LOW, getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.webview, container, false);
        mWebView = ((CustomWebView)rootView.findViewById(R.id.webview));
        initWebView();
        // Loading the template starts the page script, which calls templateReadyToLoadJSON on the
        // bridge once it can accept data.
        mWebView.loadUrl(getString(R.string.start_template));
        return rootView;
    }

    @Override
    protected void initWebView() {
        super.initWebView();
        // Page scripts reach the bridge under the name "Start"; templateCallback routes its calls
        // back into this fragment.
        mWebView.addJavascriptInterface(new StartWebInterface(getActivity(), templateCallback), "Start");
    }

    @Override
    public void onDestroy() {
        mWebView.clearCache(true);
        // clear EventBus caches on leave
        EventBus.clearCaches();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so fetch results posted while stopped are
        // not delivered to this fragment.
        EventBus.getDefault().register(this);
        refresh();
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
        getActivity().registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // mStartPageLastUpdated holds epoch millis set in onEventMainThread; with a last update at
        // 10:00 the threshold is 10:15, so resuming at 10:20 while online starts a refresh.
        if(new DateTime(((CustomApplication)getActivity().getApplicationContext()).mStartPageLastUpdated).plusMinutes(15).isBeforeNow()
                &&  NetworkUtils.getInstance(getActivity()).isOnline()) {
            refresh();
        }
        TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_start);
    }

    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {

        @Override
        protected boolean condition() {
            // Reloads on a connectivity change only when no ressorts have been loaded yet and no
            // fetch is pending.
            return (mStartData == null || mStartData.getRessorts().isEmpty()) && !mIsRefreshing.get();
        }

        @Override
        protected void loadContent() {
            refresh();
        }
    }

    // whether template is loaded from js
    @Override
    public void setTemplateLoaded(boolean templateLoaded) {
        this.mTemplateLoaded = templateLoaded;
    }

    /**
     * getLocalPathToJSON returns the path from the last successful fetch, and null before one has
     * arrived.
     */
    StartWebInterface.Callback templateCallback = new StartWebInterface.Callback() {
        @Override
        public void loadUrl(String link) {
            StartListFragment.this.loadUrl(link);
        }

        @Override
        public void setTemplateLoaded(boolean isLoaded) {
            StartListFragment.this.setTemplateLoaded(isLoaded);
        }

        @Override
        public void handleTemplateState() {
            StartListFragment.this.handleTemplateState();
        }

        @Override
        public String getLocalPathToJSON() {
            return mLocalPathToJSON;
        }

        @Override
        public void jsonLoaded() {
            Log.d(StartListFragment.this.TAG, "json loaded");
        }

        @Override
        public Ressort getTopTeasers(){
            // Top teasers are the first ressort of the first section, so this needs mStartData to
            // be loaded with at least one section and ressort.
            return mStartData.getSections().get(0).getRessorts().get(0);
        }
    };

    // loads start data view when all loading tasks are finished
    @Override
    public void handleTemplateState() {
        Log.d(StartListFragment.this.TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);
        FragmentActivity activity = getActivity();
        // Both the template callback and the fetch event call this. If the fetch finishes first,
        // mActivityLoaded is true but nothing happens until the template reports ready, and the
        // reverse also holds.
        if (mTemplateLoaded && mActivityLoaded && activity != null) {
            ((DialogActionBarActivity)activity).hideLoadingOverlay();
            // A failed fetch leaves mActivityLoaded unchanged, so downloadNotSuccessful() is sent
            // only after an earlier fetch had succeeded; the app-wide currentlyLoading flag is
            // cleared in both outcomes.
            if(mLoadingFailed) {
                loadUrl("javascript:downloadNotSuccessful();");
                ((CustomApplication)activity.getApplication()).currentlyLoading.set(false);
                return;
            }
            // The path is placed inside single quotes in the script string passed to the page.
            loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
            ((CustomApplication)activity.getApplication()).currentlyLoading.set(false);
        }
    }

    /**
     * Flip-data results and events arriving while detached are ignored. Null data ends the refresh
     * as failed, and the alert mentions the offline state when it applies.
     */
    public void onEventMainThread(StartDataFetcherJob.OnStartDataFetchedEvent event) {
        FragmentActivity activity = getActivity();
        if(activity == null || event.isFlip()) return;
        DialogActionBarActivity dialogActivity = ((DialogActionBarActivity)activity);
        dialogActivity.hideLoadingOverlay();
        boolean isOnline = NetworkUtils.getInstance(activity).isOnline();
        if (event.getStartData() == null) {
            mIsRefreshing.set(false);
            mLoadingFailed = true;
            mIsRefreshing.set(false);
            handleTemplateState();
            dialogActivity.openAlertDialog(R.string.title_info,
                    R.string.downloadFailed, R.string.message_startpage, isOnline ? R.string.empty : R.string.device_is_offline);
            return;
        }
        // Data is still applied when offline; the user is only told the device is offline.
        if(!isOnline) {
            dialogActivity.openAlertDialog(R.string.title_info, R.string.device_is_offline_complete);
        }
        mStartData = event.getStartData();
        // Image caching and activating the default push categories happen only when online.
        if(NetworkUtils.getInstance(activity).isOnline()) {
            SettingsService.startActionCacheStartDataImages(activity.getApplicationContext(), mStartData);
            GCMChannelClient.getInstance(activity).activateDefaultCategories();
        }
        mLocalPathToJSON = mStartData.getLocalPath();
        // Resetting mLoadingFailed makes a later readiness call inject this JSON instead of the
        // failure script.
        mActivityLoaded = true;
        mLoadingFailed = false;
        handleTemplateState();
        mIsRefreshing.set(false);
        CustomApplication application = (CustomApplication)activity.getApplication();
        // onResume's 15-minute check reads this timestamp.
        application.mStartPageLastUpdated = DateTime.now().getMillis();
        if(activity instanceof MainActivity) {
            ((MainActivity) activity).openPushedArticle();
        }
    }
}
