/*
 * Loads the paywall "plus" marker images from assets and puts one in front of a title as an inline
 * image; it also tells whether an article, gallery or media item carries the "plus" paywall value.
 * load has to run before prepend can show an icon. Until then, or when an asset file is missing,
 * an Icon's drawable stays null and prepend returns the title unchanged. The drawables live in the
 * enum constants, so a single load serves every caller in the process.
 */
package com.branetra.news.utils.plus;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.MediaItem;
import com.branetra.news.utils.log.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PlusContent {

    private PlusContent() {
        throw new UnsupportedOperationException("no instances for you!");
    }

    public static void load(Context ctx) {
        Resources r = ctx.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Screens up to xhdpi use the @2x images and denser screens use @3x. For example, a 420
        // dpi device gets "@3x", with the source density set to 480.
        boolean singleDpi = metrics.densityDpi <= DisplayMetrics.DENSITY_XHIGH;
        String typeSuffix = singleDpi ? "@2x" : "@3x";
        TypedValue value = new TypedValue();
        // The density tells createFromResourceStream what density the bitmap was drawn for, so
        // Android scales it to the actual screen density.
        value.density = singleDpi ? DisplayMetrics.DENSITY_XHIGH
                : DisplayMetrics.DENSITY_XXHIGH;

        for (Icon icon : Icon.values()) {
            icon.load(r, value, typeSuffix);
        }
    }

    public static boolean isPlus(Article article) {
        return "plus".equals(article.getPaywallProperty());
    }

    public static boolean isPlus(Gallery gallery) {
        return "plus".equals(gallery.getPaywallProperty());
    }

    public static boolean isPlus(MediaItem mediaItem) {
        // Only a Gallery can be plus; any other MediaItem gives false.
        if (mediaItem instanceof Gallery)
            return isPlus((Gallery) mediaItem);
        else
            return false;
    }

    public static CharSequence prepend(Icon icon, CharSequence title) {
        if (icon.drawable == null) {
            return title;
        }

        // The ImageSpan replaces the "+" character with the icon, and the two spaces after it
        // separate the icon from the title text.
        SpannableString pullIn = SpannableString.valueOf("+  ");
        ImageSpan span = new ImageSpan(icon.drawable, DynamicDrawableSpan.ALIGN_BASELINE);
        pullIn.setSpan(span, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // A null title becomes an empty string, so the result is then just the icon and its
        // spacing.
        return SpannableStringBuilder.valueOf(title == null ? "" : title).insert(0, pullIn);
    }

    public enum Icon {
        NORMAL(""), NORMAL_SMALL("_small"), WHITE("_white"), WHITE_SMALL("_small_white");

        private final String typeSuffix;
        private Drawable drawable;

        Icon(String suffix) {
            this.typeSuffix = suffix;
        }

        private void load(Resources r, TypedValue value, String sizeSuffix) {
            try (InputStream in = r.getAssets().open("www/images/plus_content" + typeSuffix + sizeSuffix + ".png")) {
                drawable = Drawable.createFromResourceStream(r, value, in, null);
                // Without bounds an ImageSpan would draw the drawable at zero size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            } catch (FileNotFoundException ignored) {
            } catch (IOException ex) {
                // A missing file is ignored silently. Other I/O errors are logged only when no
                // drawable was obtained, so an error while closing the stream after a good load is
                // not logged.
                if (drawable == null) {
                    Log.e("PlusContent", "Failed to load plus_content asset!", ex);
                }
            }
        }
    }
}
