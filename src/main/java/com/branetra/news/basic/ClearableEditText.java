/*
 * Supplies the platform's clear/cancel menu icon as the clear button; all other behaviour is
 * inherited.
 */
package com.branetra.news.basic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;

/**
 * The search field: a BaseClearableEditText with the platform's clear icon.
 */
public class ClearableEditText extends BaseClearableEditText {

    public ClearableEditText(Context context) {
        super(context);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This runs inside the base constructor, before this class's constructor body, so it uses only
     * getContext(). ContextCompat loads the drawable across API levels.
     */
    @Override
    protected Drawable createClearButton() {
        return ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
    }
}
