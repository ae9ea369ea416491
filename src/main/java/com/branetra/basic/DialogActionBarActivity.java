/*
 * Base activity that owns the app's alert, loading and tracking-consent dialogs and keeps each one
 * in its own field, where null means none is showing. It registers with EventBus when created and
 * unregisters when destroyed, so loading events posted elsewhere reach showLoadingOverlay and
 * hideLoadingOverlay on the main thread. Opening an alert first hides any loading spinner. When
 * tracking is accepted in the advanced consent dialog, onTrackingAccepted runs, which shows a
 * thank-you dialog, and its button calls the onAfterTrackingDialog hook. Layout TextViews are
 * replaced by CustomFontTextView as they are inflated.
 */
package com.branetra.basic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.views.CustomFontTextView;
import com.branetra.news.modules.tracking.GAConstants;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.dialog.OnHideLoadingIndicatorEvent;
import com.branetra.news.utils.dialog.OnShowLoadingIndicatorEvent;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class DialogActionBarActivity extends AppCompatActivity {
    private static final String TAG = "DialogActionBarActivity";

    /**
     * Dismissed and replaced by every openAlertDialog. Only the default OK button clears it; when
     * the caller supplies a positive listener, the stale reference stays until the next alert
     * dismisses it.
     */
    protected AlertDialog mAlertDialog = null;
    /**
     * Non-null means a spinner is showing, and showLoadingOverlay ignores further calls until
     * hideLoadingOverlay clears the field.
     */
    public ProgressDialog mLoadingDialog = null;
    /**
     * Shared by the advanced and the simple consent dialogs, so while either one is set, neither
     * can be created.
     */
    protected AlertDialog mTrackingDialog = null;
    protected AlertDialog mThankYouDialog = null;


    @Override
    protected void onCreate(Bundle sis) {
        super.onCreate(sis);
        Log.initializeWithContext(this);
        // Registration lets the onEventMainThread handlers receive events. It must be balanced by
        // the unregister in onDestroy, or the bus keeps a reference to this activity.
        EventBus.getDefault().register(this);
    }

    /**
     * Ensure that we always use the custom font in all textviews.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
// ensure that we always use the custom TextView class in our layouts
        if ("TextView".equals(name)) {
            // Only the exact tag "TextView" is swapped; qualified names and other view tags go to
            // the default inflation.
            return new CustomFontTextView(context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Event handler
     * @param event Event indicating the start of a loading process.
     */
    public void onEventMainThread(OnShowLoadingIndicatorEvent event) {
        // By EventBus naming convention, methods named onEventMainThread are invoked on the main
        // thread, so the dialog can be created here directly.
        showLoadingOverlay(event.getTitle(), event.getMessage());
    }

    /**
     * Event handler
     * @param event Event indicating the end of a loading process.
     */
    public void onEventMainThread(OnHideLoadingIndicatorEvent event) {
        hideLoadingOverlay();
    }

    // Unless forced, the offline dialog is shown at most once every 2 minutes.
    public void openOfflineDialog(int messageResId, boolean force) {
        // The cast requires the app's Application class to be CustomApplication.
        final CustomApplication application = (CustomApplication) getApplication();

        // With the last dialog acknowledged at 10:00, a call at 10:01 checks whether 09:59 is
        // after 10:00, which is false, so nothing opens; at 10:03 it opens. The time is recorded
        // only when OK is tapped, so the window starts when the user acknowledges the dialog.
        if (force || DateTime.now().minusMinutes(2).isAfter(application.mLastOfflineDialogShown)) {
            openAlertDialog(R.string.title_info, messageResId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    application.mLastOfflineDialogShown = DateTime.now();
                }
            });
        }
    }

    public void openAlertDialog(final int title, final int message) {
        // Passing 0 as the single format id makes the main overload use the message without
        // formatting.
        openAlertDialog(title, message, 0);
    }

    public void openAlertDialog(final int title, final int message, Integer... formatStrings) {
        // With no listeners, the dialog gets the default OK button and no cancel button.
        openAlertDialog(title, message, null, null, Arrays.asList(formatStrings));
    }

    public void openAlertDialog(final int title, final int message, final DialogInterface.OnClickListener positiveListener, Integer... formatStrings) {
        openAlertDialog(title, message, positiveListener, null, Arrays.asList(formatStrings));
    }

    public void openAlertDialog(final int title, final int message, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, Integer... formatStrings) {
        openAlertDialog(title, message, positiveListener, negativeListener, Arrays.asList(formatStrings));
    }

    /**
     * Every overload ends here. The work is posted to the UI thread, so the method can be called
     * from any thread and returns before the dialog appears.
     */
    public void openAlertDialog(final int title, final int messageResId, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, final List<Integer> formatStrings) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Dismissing the previous alert keeps at most one alert open from this method.
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(DialogActionBarActivity.this);
                    builder.setTitle(title);

                    // Only the first entry is checked. For example, openAlertDialog(title, msg)
                    // arrives as [0] and shows the plain message.
                    if (formatStrings == null || formatStrings.isEmpty() || formatStrings.get(0) == 0) {
                        builder.setMessage(getString(messageResId));
                    } else {
                        List<String> trans = new ArrayList<>();
                        // Every entry must be a valid string resource id. A failure is caught
                        // below and logged, and no dialog is shown.
                        for(Integer formatResId : formatStrings) {
                            trans.add(getString(formatResId));
                        }

                        Log.d(TAG, "trans: " + trans);

                        // The translated strings are passed as the format arguments in list order,
                        // so ids [a, b] fill the first and second placeholders.
                        builder.setMessage(String.format(getString(messageResId), trans.toArray()));
                    }

                    if (positiveListener == null) {
                        // This default button also clears mAlertDialog so that state matches the
                        // screen.
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                mAlertDialog = null;
                            }
                        });
                    } else {
                        builder.setPositiveButton(android.R.string.ok, positiveListener);
                    }

                    // Back does not close the alert, so it closes only through its buttons.
                    builder.setCancelable(false);

                    if (negativeListener != null) {
                        builder.setNegativeButton(android.R.string.cancel, negativeListener);
                    }

                    // This runs on the UI thread, so any spinner is gone before the alert appears.
                    hideLoadingOverlay();

                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                } catch (Exception e) {
                    // Any exception while building or showing the alert is logged and swallowed.
                    Log.e(TAG, "Error while opening alert: ", e);
                }
            }
        });
    }

    public void showLoadingOverlay() {
        showLoadingOverlay(R.string.info, R.string.sync_data_title);
    }

    public void showLoadingOverlay(int titleResId, int messageResId) {
        // The two-argument form always makes the spinner cancelable.
        showLoadingOverlay(titleResId, messageResId, true);
    }

    /**
     * Handler to display Loading Indicator on the UI thread.
     * @param titleResId String resource id of the title of the dialog.
     * @param messageResId String resource id of the message of the dialog.
     * @param cancelable Set to true, for user to be able to cancel the operation.
     */
    public void showLoadingOverlay(int titleResId, int messageResId, boolean cancelable) {
        // A second request made while a spinner is shown is ignored, even if it asks for a
        // different text.
        if (mLoadingDialog != null) {
            //A loading dialog is already being shown.
            return;
        }

        try {
            //Requirement: Set default values, if string resource id is 0.
            int resolvedTitleResId = titleResId == 0 ? R.string.sync_data_title : titleResId;
            int resolvedMessageResId = messageResId == 0 ? R.string.sync_data_message : messageResId;

            //Create dialog ...
            mLoadingDialog = new ProgressDialog(this);

            //... with string ids from arguments or default ids ...
            mLoadingDialog.setTitle(resolvedTitleResId);
            // The title is set from the resource id, while the message is resolved to a string
            // first.
            mLoadingDialog.setMessage(getString(resolvedMessageResId));

            //... as spinner progress dialog ...
            mLoadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            // A user cancel closes the dialog but leaves mLoadingDialog set, so later show calls
            // return early until hideLoadingOverlay runs. Unlike openAlertDialog, this method does
            // not post to the UI thread, so callers must already be on it.
            mLoadingDialog.setCancelable(cancelable);
            mLoadingDialog.setIndeterminate(true);
            mLoadingDialog.setCanceledOnTouchOutside(false);

            //... and display.
            mLoadingDialog.show();
        } catch (Exception e) {
            // The field was assigned before show, so after a failure it stays non-null and blocks
            // later show calls until the next hide.
            Log.e(TAG, "Error: ", e);
        }

        // This line is logged even when the try block failed.
        Log.d(TAG, "mLoadingDialog initialized");
    }

    /**
     * Handler to hide active Loading Indicator on the UI thread.
     */
    public void hideLoadingOverlay() {
        //Hide the ProgressDialog by making it disappear.
        if (mLoadingDialog == null) {
            return;
        }

        // The field is cleared after dismissing so that the next show call builds a new dialog.
        mLoadingDialog.dismiss();
        mLoadingDialog = null;

        Log.d(TAG, "mLoadingDialog hidden");
    }

    protected void createAdvancedTrackingDialog() {
        // Does nothing while any consent dialog is tracked in mTrackingDialog.
        if (mTrackingDialog == null) {
            final GlobalSettings settings = GlobalSettings.getInstance(this);

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton(R.string.tracking_dialog_accept, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The simple dialog records the same pair of dimensions.
                    TrackingUtils.getTracker(DialogActionBarActivity.this).trackView(R.string.tracking_view_tracking, GAConstants.INDEX_CUSTOM_DIMENSION_TRACKING_ON_AUTO, getString(R.string.tracking_view_tracking_on));
                    // The view is tracked before tracking is switched on.
                    TrackingUtils.getTracker(DialogActionBarActivity.this).toggleTracking(true);

                    // Both buttons mark the dialog as displayed, whichever choice is made.
                    settings.trackingDialogDisplayed(true);
                    dialog.dismiss();

                    mTrackingDialog = null;
                    // Only the accept path continues the chain to the thank-you dialog.
                    onTrackingAccepted();
                }
            });

            builder.setNegativeButton(R.string.tracking_dialog_refuse, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            TrackingUtils.getTracker(DialogActionBarActivity.this).trackView(R.string.tracking_view_tracking, GAConstants.INDEX_CUSTOM_DIMENSION_TRACKING_OFF_AUTO, getString(R.string.tracking_view_tracking_off));
                            TrackingUtils.getTracker(DialogActionBarActivity.this).toggleTracking(false);

                            settings.trackingDialogDisplayed(true);
                            dialog.dismiss();

                            mTrackingDialog = null;
                        }
                    }

            );

            // The user must pick a button, because back does not close this dialog.
            builder.setCancelable(false);
            builder.setTitle(R.string.info);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.tracking_dialog_advanced, null);

            builder.setView(view);

            try {
                // This lookup searches the activity's own content, not the dialog view, which is
                // not attached yet.
                WebView web = (WebView) findViewById(R.id.trackingContent);
                if (web != null) {
                    web.loadUrl(getString(R.string.tracking_dialog_advanced_text));
                }
            } catch (Exception e) {
                Log.w(TAG, "Error: ", e);
            }

            mTrackingDialog = builder.create();
            mTrackingDialog.show();

            try {
                // After show, the dialog window contains the view passed to setView, so this
                // lookup can find the WebView there.
                WebView web = (WebView) mTrackingDialog.findViewById(R.id.trackingContent);
                if (web != null) {
                    web.loadUrl(getString(R.string.tracking_dialog_advanced_text));
                }
            } catch (Exception e) {
                Log.w(TAG, "Error: ", e);
            }
        }
    }

        /**
         * The simple variant, with a checkbox and a single OK button; it shares mTrackingDialog
         * with the advanced one.
         */
        public void createSimpleTrackingDialog() {
            if (mTrackingDialog == null) {
                final GlobalSettings settings = GlobalSettings.getInstance(this);

                final AlertDialog.Builder builder = new AlertDialog.Builder(this);

                final LayoutInflater inflater = getLayoutInflater();
                //inflate returns a view hierarchy from a layout xml
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The checkbox is read when the button is tapped, so it reflects any
                            // changes the user made.
                            CheckBox checkbox = (CheckBox) mTrackingDialog.findViewById(R.id.checkTrackingActive);
                            // The checkbox state is stored first, then used for the tracked
                            // dimension, its label and the tracker switch.
                            settings.storeTrackingState(checkbox.isChecked());

                            TrackingUtils.getTracker(DialogActionBarActivity.this).trackView(R.string.tracking_view_tracking, checkbox.isChecked() ? GAConstants.INDEX_CUSTOM_DIMENSION_TRACKING_ON_AUTO : GAConstants.INDEX_CUSTOM_DIMENSION_TRACKING_OFF_AUTO,
                                    getString(checkbox.isChecked() ? R.string.tracking_view_tracking_on : R.string.tracking_view_tracking_off));
                            TrackingUtils.getTracker(DialogActionBarActivity.this).toggleTracking(checkbox.isChecked());

                            mTrackingDialog.dismiss();
                            mTrackingDialog = null;
                        } catch (Exception e) {
                            Log.w(TAG, "Error: " + e);
                        }
                    }
                });

                // Back can close this dialog. Only the OK handler clears mTrackingDialog, so after
                // a back-press, later create calls do nothing.
                builder.setCancelable(true);
                builder.setTitle(R.string.info);
                builder.setView(inflater.inflate(R.layout.tracking_dialog_simple, null));

                mTrackingDialog = builder.create();
                mTrackingDialog.show();

                try {
                    // The checkbox is filled only after show, once the dialog's views can be
                    // found.
                    CheckBox checkbox = (CheckBox) mTrackingDialog.findViewById(R.id.checkTrackingActive);
                    checkbox.setChecked(settings.isTrackingEnabled());
                    Log.d(TAG, "checked: " +checkbox.isChecked());

                    WebView web = (WebView) mTrackingDialog.findViewById(R.id.trackingContent);
                    // This shares a try with the checkbox, so if the checkbox is missing the web
                    // content is not loaded.
                    web.loadUrl(getString(R.string.tracking_dialog_simple_text));
                } catch (Exception e) {
                    Log.w(TAG, "Error: ", e);
                }
            }
        }

    public void onCheckboxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        // The tracker is switched on every click, but the setting is stored only by the simple
        // dialog's OK handler.
        TrackingUtils.getTracker(this).toggleTracking(checked);
    }


    /**
     * Subclasses may override this hook; the default shows the thank-you dialog.
     */
    protected void onTrackingAccepted() {
        createThankYouDialog();
    }

    private void createThankYouDialog() {
        // A second call while the thank-you dialog is open only logs a warning.
        if (mThankYouDialog == null) {
            mThankYouDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.tracking_dialog_thankyou_text)
                    .setPositiveButton(R.string.tracking_dialog_thankyou_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            mThankYouDialog = null;
                            // The hook runs after the dialog is dismissed and its field cleared.
                            onAfterTrackingDialog();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            Log.w(TAG, "Tried to create sync failure dialog despite there already being one");
        }
    }

    /**
     * This is a no-op by default and is the end of the accept chain.
     */
    protected void onAfterTrackingDialog() {}

}
