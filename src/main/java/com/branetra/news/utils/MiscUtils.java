package com.branetra.news.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

import com.branetra.news.modules.tutorial.TutorialActivity;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.utils.log.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers: hashing, joining, node ids from URLs, argument checks, connectivity, Google Play
 * services, reading streams and opening the tutorial screens.
 */
public class MiscUtils {

    private static final String TAG = "MiscUtils";

    /**
     * Tutorial ids as TutorialActivity shows them.
     */
    private static final int TUTORIAL_ARTICLE = 0;
    private static final int TUTORIAL_MENU = 1;
    private static final int TUTORIAL_HOME = 2;

    /**
     * True while a tutorial screen is open; TutorialActivity clears it when closed, so only one
     * tutorial opens at a time.
     */
    public static boolean IS_TUTORIAL_OPEN = false;

    private static final Pattern DIGITS = Pattern.compile("\\d+");

    private static MiscUtils instance;
    private final Context mContext;

    private MiscUtils(Context context) {
        mContext = context;
    }

    public static MiscUtils getInstance(Context context) {
        if (instance == null) {
            synchronized (MiscUtils.class) {
                if (instance == null) {
                    // Holds the application context, so the shared instance keeps no activity
                    // alive.
                    instance = new MiscUtils(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * @return the MD5 of the UTF-8 bytes of text as 32 lower-case hex digits
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // b & 0xff gives 0..255, and %02x keeps two digits, e.g. 10 becomes "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins the parts' string values with separator, leaving out null parts.
     */
    public static String joiner(String separator, Object... parts) {
        // A null array is passed on as a null list and gives "".
        return joiner(separator, parts == null ? null : Arrays.asList(parts));
    }

    /**
     * Joins the parts' string values with separator, leaving out null parts.
     */
    public static String joiner(String separator, Iterable<?> parts) {
        StringBuilder builder = new StringBuilder();
        if (parts == null) {
            return "";
        }
        for (Object part : parts) {
            if (part == null) {
                continue;
            }
            // This tests the builder length, not the index, so skipped nulls leave no doubled
            // separator. Leading parts whose value is empty add none either: ("", "a") gives "a".
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * The node id of an article or gallery from its URL or file name: the first run of digits in
     * the last path segment, e.g. "https://host/ressort/12345678-title.html" gives "12345678" and
     * "article_1001.json" gives "1001". Without digits, the segment without its extension and
     * without a "type_" prefix ("article_about.json" gives "about"). Query and fragment are
     * ignored. Empty input is returned as it is.
     */
    public static String nodeIdFromUrlString(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        String segment = url.trim();
        // Query and fragment are cut before the path is split, so digits in them are never taken.
        int cut = segment.indexOf('?');
        if (cut >= 0) {
            segment = segment.substring(0, cut);
        }
        cut = segment.indexOf('#');
        if (cut >= 0) {
            segment = segment.substring(0, cut);
        }
        // Trailing slashes are dropped, so ".../12345/" still yields "12345". Input of only
        // slashes gives "".
        while (segment.endsWith("/")) {
            segment = segment.substring(0, segment.length() - 1);
        }
        // With no '/', lastIndexOf gives -1 and the whole string is the segment.
        segment = segment.substring(segment.lastIndexOf('/') + 1);

        Matcher matcher = DIGITS.matcher(segment);
        // Only the first run counts: "123-title-456" gives "123".
        if (matcher.find()) {
            return matcher.group();
        }

        int dot = segment.lastIndexOf('.');
        // dot > 0 leaves a name starting with a dot as it is, e.g. ".json".
        if (dot > 0) {
            segment = segment.substring(0, dot);
        }
        int underscore = segment.indexOf('_');
        // Only text up to the first underscore is dropped ("a_b_c" gives "b_c"). A trailing
        // underscore is kept, so "article_" stays "article_", not "".
        if (underscore >= 0 && underscore < segment.length() - 1) {
            segment = segment.substring(underscore + 1);
        }
        return segment;
    }

    /**
     * Throws an IllegalArgumentException with the message (formatted with args, as
     * String.format does) when expression is false.
     */
    public static void checkArgument(boolean expression, String message, Object... args) {
        if (!expression) {
            // Without args the message is used as it is, so a literal '%' needs no escaping.
            throw new IllegalArgumentException(args == null || args.length == 0 ? message : String.format(message, args));
        }
    }

    /**
     * @return whether the device has a network connection or is establishing one
     */
    public static boolean isConnectingToInternet(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return false;
        }
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null without a default network, which counts as offline.
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * @return whether Google Play services are installed and usable on this device
     */
    public boolean playServicesAvailable() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        // Any result but SUCCESS counts as unavailable, also one an update would resolve. The code
        // is logged.
        if (result != ConnectionResult.SUCCESS) {
            Log.w(TAG, "Google Play services not available: " + result);
            return false;
        }
        return true;
    }

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     *
     * @param path what is read, for the log
     */
    public static String readInputStream(String path, InputStream inputStream) throws IOException {
        if (inputStream == null) {
            Log.w(TAG, "No data for " + path);
            // A null stream gives null, not "".
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The text is decoded once at the end, so a multi-byte character split across two
            // reads stays whole.
            return out.toString("UTF-8");
        } finally {
            inputStream.close();
        }
    }

    /**
     * Opens tutorial screen tutorial (0 article, 1 menu, 2 home) after delayMillis on handler,
     * unless it was shown already (TutorialSettings) or another tutorial is open.
     */
    public void openTutorialScreen(final int tutorial, Handler handler, int delayMillis) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This is checked when the runnable runs, not when it is posted, so a tutorial
                // opened or shown during the delay is not opened again.
                if (IS_TUTORIAL_OPEN || TutorialSettings.getInstance(mContext).didShowTutorial(tutorial)) {
                    return;
                }
                switch (tutorial) {
                    case TUTORIAL_ARTICLE:
                        // The flag is set before the start, so a runnable that runs later already
                        // sees it.
                        IS_TUTORIAL_OPEN = true;
                        TutorialActivity.startArticleTutorial(mContext, null);
                        break;
                    case TUTORIAL_MENU:
                        IS_TUTORIAL_OPEN = true;
                        TutorialActivity.startMenuTutorial(mContext, null);
                        break;
                    case TUTORIAL_HOME:
                        IS_TUTORIAL_OPEN = true;
                        TutorialActivity.startHomeTutorial(mContext, null);
                        break;
                    default:
                        // An unknown id opens nothing and leaves IS_TUTORIAL_OPEN unchanged.
                        Log.w(TAG, "Unknown tutorial: " + tutorial);
                        break;
                }
            }
        }, delayMillis);
    }
}
