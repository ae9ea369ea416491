/*
 * Hosts a single web fragment for the login and subscription screens, which are started through
 * two static openers that store a process-wide completion callback and put the requested screen
 * into the intent extras. Authentication results that reach the activity are forwarded to that
 * stored callback, so the opener called last decides who is told. Back and Up presses go first to
 * the fragment's web view, as a JavaScript cancel when online or a history step when offline, and
 * only then close the activity. Activity results are republished on the default EventBus.
 */
package com.branetra.auth.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.branetra.auth.Authenticator;
import com.branetra.auth.evolver.EvolverWebFragment;
import com.branetra.auth.utils.Consts;
import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.utils.WebViewUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import de.greenrobot.event.EventBus;

public class AuthActivity extends SingleFragmentActionBarActivity implements Authenticator.OnAuthenticationFinished {

    /**
     * Intent extra key whose int value is one of the two SCREEN_ constants below.
     */
    public static final String SCREEN_TO_OPEN = "SCREEN_TO_OPEN";
    public static final int SCREEN_MY_ABO = 0;
    public static final int SCREEN_UNIVERSAL_SCREEN = 1;

    private static final String TAG = "AuthActivity";

    /**
     * Static so the openers, which run before any instance exists, can hand the callback over;
     * each opener call replaces it, and onAllowed and onNotAllowed delegate to whatever was stored
     * last.
     */
    private static Authenticator.OnAuthenticationFinished AUTH_CALLBACK;

    /**
     * Kept from createFragment so onBackPressed can check which fragment type is showing.
     */
    private Fragment mTheFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Swaps the default transition for the platform slide-in-from-left and slide-out-to-right
        // pair.
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    public static void openUniversalScreen(Context context, int positionId, Authenticator.OnAuthenticationFinished callback) {
        // A null context returns before the callback is stored, so the previously stored callback
        // stays in place.
        if (context == null) {
            return;
        }

        AUTH_CALLBACK = callback;
        String profileName = context.getResources().getString(R.string.section_profile_article);
        //use the profileIndex only if we have an valid positionId
        if (positionId != -1) {
            // Any positionId other than -1 replaces the default profile-article string with the ID
            // that Authenticator maps it to.
            profileName = Authenticator.getInstance(context).transformPositionIdToAuthId(positionId);
        }

        final Intent intent = new Intent(context, AuthActivity.class);
        // NEW_TASK lets callers pass a non-Activity context such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SCREEN_TO_OPEN, SCREEN_UNIVERSAL_SCREEN);
        intent.putExtra(Consts.EXTRA_PROFILE_NAME, profileName);

        context.startActivity(intent);
    }

    public static void openMyAboScreen(Context context, Authenticator.OnAuthenticationFinished callback) {
        // The context is dereferenced without a null check, so callers must pass a non-null one;
        // the callback is stored before the start.
        AUTH_CALLBACK = callback;
        final Intent intent = new Intent(context, AuthActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SCREEN_TO_OPEN, SCREEN_MY_ABO);
        context.startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final ActionBar actionBar = getSupportActionBar();
        // The title comes from the my_abo_title resource whichever screen was requested; Up is
        // enabled so that onOptionsItemSelected receives android.R.id.home.
        actionBar.setTitle(getString(R.string.my_abo_title));
        actionBar.setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public Fragment createFragment() {
        // Always an EvolverWebFragment, whatever screen constant the intent carries.
        mTheFragment = EvolverWebFragment.newInstance();
        return mTheFragment;
    }

    @Override
    public void onBackPressed() {
        // WebInterface is tested before the EvolverWebFragment type, so a fragment that implements
        // the interface always takes this first branch.
        if (mTheFragment instanceof WebInterface) {
            final WebView webView = ((WebInterface) mTheFragment).getWebView();

            Log.d(TAG, "onBackPressed(), mWebView is there: " + Boolean.toString(webView != null));
            ((CustomApplication) getApplication()).fetchingInProgress.set(false);

            if (webView != null) {

                // When online, the cancel is handed to the page's script and the activity stays
                // open. When offline, the web history steps back once, and the activity closes
                // only when the history is empty.
                if (NetworkUtils.getInstance(this).isOnline()) {
                    Log.d(TAG, "Hardware back button pressed, now calling JavaScript");
                    WebViewUtils.evaluateJavascript(webView, "emoGUI.action( 'universal.cancel' );");
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        } else if (mTheFragment instanceof EvolverWebFragment) {

            // Relies on the fragment's root view being the WebView itself; the cast throws for any
            // other view type.
            final WebView view = (WebView) mTheFragment.getView();
            if (view != null && view.canGoBack()) {
                view.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * just a dummy to post an {@link OnActivityResultEvent} to the Bus!
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // super is not called, so the result reaches listeners only as an OnActivityResultEvent,
        // and anything that needs it must subscribe on the default EventBus.
        EventBus.getDefault().post(new OnActivityResultEvent(requestCode, resultCode, data));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home: {
                // Up behaves exactly like the hardware back key, including the JavaScript cancel.
                onBackPressed();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }

    }

    @Override
    public void onAllowed(Context context) {
        // Delegates to the callback stored by the most recent opener call.
        AUTH_CALLBACK.onAllowed(context);
    }

    @Override
    public void onNotAllowed() {
        AUTH_CALLBACK.onNotAllowed();
    }

    /**
     * just pass the onActivityResult-data of this Activity together with the requestCode and resultCode
     * to the Application with an {@link EventBus}
     */
    public static class OnActivityResultEvent {

        final private int requestCode;
        final private int resultCode;
        final private Intent data;

        public OnActivityResultEvent(final int requestCode, final int resultCode, final Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }
    }

    /**
     * Needs to implemented from all Fragments that contains an webView for the evolver login
     */
    public interface WebInterface {
        WebView getWebView();
    }
}
