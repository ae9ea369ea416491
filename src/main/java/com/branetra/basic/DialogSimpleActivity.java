package com.branetra.basic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base activity without an action bar that can show the shared alert dialog, in the same way as
 * DialogActionBarActivity does.
 */
public class DialogSimpleActivity extends FragmentActivity {
    private static final String TAG = "DialogSimpleActivity";

    protected AlertDialog mAlertDialog = null;

    /**
     * Opens an alert with an OK button. A first format id of 0 (or none) shows the message
     * unformatted; otherwise each format id is resolved to its string and filled into the
     * message's %s placeholders. Callable from any thread.
     */
    public void openAlertDialog(final int title, final int messageResId, Integer... formatStrings) {
        // Arrays.asList wraps the varargs array; when no format ids are passed the list is empty,
        // and the check below then shows the message unformatted.
        final List<Integer> formats = Arrays.asList(formatStrings);
        // The dialog is built and shown on the UI thread. Any failure there is only logged, so the
        // caller never sees an error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Only one alert is tracked at a time: a new alert replaces the current one.
                    if (mAlertDialog != null) {
                        mAlertDialog.dismiss();
                        mAlertDialog = null;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(DialogSimpleActivity.this);
                    builder.setTitle(title);

                    // Only the first id is tested, so ids after a leading 0 are ignored. For
                    // example, (title, msg, 0, R.string.x) shows msg unformatted.
                    if (formats.isEmpty() || formats.get(0) == 0) {
                        builder.setMessage(getString(messageResId));
                    } else {
                        List<String> trans = new ArrayList<>();
                        for (Integer formatResId : formats) {
                            trans.add(getString(formatResId));
                        }
                        builder.setMessage(String.format(getString(messageResId), trans.toArray()));
                    }

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Cleared so that no closed dialog stays tracked as the current alert.
                            mAlertDialog = null;
                        }
                    });
                    // Not cancelable, so Back and outside taps do not close it; only OK or a newer
                    // alert does.
                    builder.setCancelable(false);

                    mAlertDialog = builder.create();
                    mAlertDialog.show();
                } catch (Exception e) {
                    Log.e(TAG, "Error while opening alert: ", e);
                }
            }
        });
    }
}
