/*
 * TextView that replaces the typeface resolved from its attributes and style with one loaded from
 * the app's assets. It picks a regular or bold face according to whether the resolved typeface is
 * bold, with separate branches for Typeface.SERIF and everything else. Loaded typefaces are kept
 * in static fields shared by all instances, so later views reuse what earlier ones created.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView {
    private static Typeface CUSTOM_SANS;
    private static Typeface CUSTOM_SANS_BOLD;
    private static Typeface CUSTOM_SERIF;
    private static Typeface CUSTOM_SERIF_BOLD;

    public CustomFontTextView(Context context) {
        this(context, null);
    }

    public CustomFontTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads the typeface the super constructor applied from attributes and style; with none
        // set it is null, which falls through to the regular sans face.
        final Typeface def = getTypeface();
        final Typeface custom;
        // Only a typeface equal to Typeface.SERIF takes the serif branch; any other family,
        // including null, takes the sans branch.
        if (def != null && Typeface.SERIF.equals(def)) {
            if (def.isBold()) {
                custom = customSerifBold(context);
            } else {
                custom = customSerif(context);
            }
        } else {
            if (def != null && def.isBold()) {
                custom = customSansBold(context);
            } else {
                custom = customSans(context);
            }
        }
        if (custom != null) {
            // Passing NORMAL means the weight comes from the chosen font file rather than from
            // synthetic emboldening by TextView.
            setTypeface(custom, Typeface.NORMAL);
        }

    }

    /**
     * Loads from assets on the first call only; later calls return the cached static instance.
     */
    private static Typeface customSans(Context context) {
        if (CUSTOM_SANS == null) {
            CUSTOM_SANS = Typeface.createFromAsset(context.getAssets(), "Open_Sans/OpenSans-Regular.ttf");
        }
        return CUSTOM_SANS;
    }

    /**
     * Loads from assets on the first call only; later calls return the cached static instance.
     */
    private static Typeface customSansBold(Context context) {
        if (CUSTOM_SANS_BOLD == null) {
            CUSTOM_SANS_BOLD = Typeface.createFromAsset(context.getAssets(), "Open_Sans/OpenSans-Bold.ttf");
        }
        return CUSTOM_SANS_BOLD;
    }

    private static Typeface customSerif(Context context) {
        CUSTOM_SERIF = Typeface.createFromAsset(context.getAssets(), "Open_Sans/OpenSans-Regular.ttf");
        return CUSTOM_SERIF;
    }

    private static Typeface customSerifBold(Context context) {
        if (CUSTOM_SERIF_BOLD == null) {
            CUSTOM_SERIF_BOLD = Typeface.createFromAsset(context.getAssets(), "Open_Sans/OpenSans-Bold.ttf");
        }
        return CUSTOM_SERIF_BOLD;
    }

}
