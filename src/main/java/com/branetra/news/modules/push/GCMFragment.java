/*
 * Shows the push categories as a checkbox list and keeps it in step with GCM registration and the
 * user's entitlement. onCreate first activates the default categories, and only after that
 * succeeds does it fetch the category list and start GCM registration. The registration result
 * goes into an AtomicBoolean, and PushCategoryAdapter reads it through mGcmRegistrationCallback
 * before it sends any toggle. onResume decides whether the checkboxes respond: they always do when
 * the noPushPaywall resource is set, and otherwise only with the entitlement. A successful sync,
 * and every change the adapter confirms, writes each category's enabled flag into GlobalSettings
 * through updateAppSettings.
 */
package com.branetra.news.modules.push;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.auth.c1.C1Master;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.PushCategory;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GCMFragment extends ListFragment {
    private static final String TAG = "GCMFragment";

    /**
     * Request code passed to the Play Services error dialog, so the host activity receives the
     * resolution result under this number.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String SAVE_STATE_CATEGORIES = "SAVE_STATE_CATEGORIES";
    /**
     * Backing rows for the adapter; restored in onCreate and written back in onSaveInstanceState,
     * which requires PushCategory to be Parcelable.
     */
    private ArrayList<PushCategory> mCategories = new ArrayList<PushCategory>();

    private PushCategoryAdapter mAdapter;
    private View notLoggedIn;
    private View list;

    private View mHeader;
    /**
     * Stays false until a registration succeeds and is set back to false on failure, so the
     * adapter refuses toggles until then.
     */
    private AtomicBoolean mGcmRegistrationFinished = new AtomicBoolean(false);
    private View overlay;

    public static ListFragment newInstance() {
        GCMFragment fragment = new GCMFragment();

        Bundle b = new Bundle();

        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Asks GCMChannelClient for the category list again; the adapter calls this when a failed
     * change carries no category name, and the result arrives in mOnPushChannelsSynchronized.
     */
    public void syncChannels() {
        GCMChannelClient.getInstance(getActivity()).getPushCategories(mOnPushChannelsSynchronized);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved rows show at once, before the fetch started below replaces
        // them.
        if (savedInstanceState != null) {
           mCategories = savedInstanceState.getParcelableArrayList(SAVE_STATE_CATEGORIES);
        }

        // The adapter must exist here because onActivityCreated sets it on the list, and both sync
        // callbacks below refill it.
        mAdapter = new PushCategoryAdapter(this, mCategories, mGcmRegistrationCallback);

        final GCMChannelClient channelClient = GCMChannelClient.getInstance(getActivity());
        final GCMUtils gcmUtils = GCMUtils.getInstance(getActivity());

        // If activating the defaults fails, nothing is fetched and GCM is not registered, so the
        // list keeps its saved or empty content and toggles stay refused.
        channelClient.activateDefaultCategoriesAsync(new GCMUtils.GCMCallback() {

            public void onSuccess() {
                channelClient.getPushCategories(mOnPushChannelsSynchronized);
                gcmUtils.handleGCMInit(onGCMRegistrationFinished);
            }

            public void onFailure(int code) {
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves whatever list the last sync delivered, including one delivered through onFailure.
        outState.putParcelableArrayList(SAVE_STATE_CATEGORIES, mCategories);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.push, container, false);
        mHeader = inflater.inflate(R.layout.push_header, container, false);

        // ListView children, the header included, need AbsListView.LayoutParams; the fixed height
        // comes from the push_header_height dimension.
        mHeader.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.push_header_height)));

        notLoggedIn = view.findViewById(R.id.not_loggedin);
        list = view.findViewById(android.R.id.list);

        // The login screen is a separate activity; when the user comes back, onResume checks the
        // entitlement again and updates the overlay.
        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AuthActivity.class);
                GCMFragment.this.startActivity(i);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ListView lv = getListView();
        // The header is added before setListAdapter, the order that older Android versions require
        // for addHeaderView.
        lv.addHeaderView(mHeader);
        setListAdapter(mAdapter);
    }

    @Override
    public void onPause() {
        if (mAdapter != null) {
            // Cancels the adapter's last toast so that it does not outlast the screen.
            mAdapter.cancelToast();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // notLoggedIn is set in onCreateView, so this is skipped if the view was never created.
        if (notLoggedIn != null) {
            if(getResources().getBoolean(R.bool.noPushPaywall)) { // If there is no paywall for push notifications.
                notLoggedIn.setVisibility(View.GONE);
                // setEnabled only stores the flag, so rows pick it up the next time getView binds
                // them.
                mAdapter.setEnabled(true);
            } else {
                C1Master.getInstance(getContext()).hasEntitlement(getString(R.string.required_push_entitlement),
                        new C1Master.HasEntitlementCallback() {
                            public void callback(boolean hasEntitlement) {
                                // Without the entitlement, the overlay shows and the checkboxes
                                // stay disabled.
                                notLoggedIn.setVisibility(hasEntitlement ? View.GONE : View.VISIBLE);
                                mAdapter.setEnabled(hasEntitlement);
                            }
                        });
            }
        }
    }

    /**
     * Both outcomes replace the rows with the list they receive; only success also raises the
     * login overlay above the refreshed list and stores the flags in GlobalSettings.
     */
    GCMChannelClient.OnPushChannelsSynchronized mOnPushChannelsSynchronized = new GCMChannelClient.OnPushChannelsSynchronized() {
        @Override
        public void onSuccess(ArrayList<PushCategory> channels) {
            mCategories = channels;

            // clear and addAll refill the adapter's own list, while mCategories now points at the
            // list just received.
            mAdapter.clear();
            mAdapter.addAll(mCategories);
            mAdapter.notifyDataSetChanged();

            notLoggedIn.bringToFront();
            updateAppSettings(channels);
        }

        @Override
        public void onFailure(ArrayList<PushCategory> channels, Throwable t) {
            mCategories = channels;

            mAdapter.clear();
            mAdapter.addAll(mCategories);
            mAdapter.notifyDataSetChanged();

            // A fragment detached meanwhile has no activity to show a toast in.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "Die Push-Kanäle konnten nicht synchronisiert werden", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Receives the result of the handleGCMInit call that onCreate makes after the defaults are
     * activated.
     */
    GCMUtils.GCMCallback onGCMRegistrationFinished = new GCMUtils.GCMCallback() {
        public void onSuccess() {
            Log.d(TAG, "Device registration for gcm succeed");
            mGcmRegistrationFinished.set(true);
        }

        // code is either the Play Services availability result or, after a failed background
        // registration in GCMUtils, the fixed value 500.
        public void onFailure(int code) {
            Log.d(TAG, "Device registration for gcm failed");
            mGcmRegistrationFinished.set(false);
            // A fragment detached meanwhile has no activity to show a dialog in.
            if (getActivity() == null) {
                return;
            }
            // If this check succeeds, ask the user to install Google Play
            // services.
            if (GooglePlayServicesUtil.isUserRecoverableError(code)) {
                GooglePlayServicesUtil.getErrorDialog(code, getActivity(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            else {
                // If no, log the fact that the device isn't supported.
                Log.d(TAG, "This device is not supported.");
                ((DialogActionBarActivity)getActivity()).openAlertDialog(R.string.title_info, R.string
                        .downloadFailedPlural, R.string.message_push,
                        R.string.push_not_available);
            }
        }
    };

    /**
     * Handed to the adapter in onCreate so that each toggle reads the current registration state.
     */
    private PushCategoryAdapter.GcmRegistrationCallback mGcmRegistrationCallback = new PushCategoryAdapter.GcmRegistrationCallback() {
        @Override
        public boolean isRegistered() {
            return mGcmRegistrationFinished.get();
        }
    };

    /**
     * Keys the map by category name: for example, rows sport (on) and weather (off) give
     * {sport=true, weather=false}. A repeated name keeps the last row's value, and an empty list
     * stores an empty map.
     */
    void updateAppSettings(List<PushCategory> channels) {
        GlobalSettings settings = GlobalSettings.getInstance(getActivity());
        Map<String,Boolean> values = new HashMap<String, Boolean>();
        for (PushCategory pushCategory : channels) {
            values.put(pushCategory.getName(), pushCategory.isEnabled());
        }
        settings.storePushSettings(values);
    }

}
