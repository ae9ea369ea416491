/*
 * TextView whose three constructors each call init, which builds a typeface from the
 * Roboto-Light.ttf asset via createFromAsset and applies it, so every instance renders in that
 * font.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextView_RobotoLight extends TextView {
	public TextView_RobotoLight(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TextView_RobotoLight(Context context) {
		super(context);
		init();
	}

	public TextView_RobotoLight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		final Typeface tf = Typeface.createFromAsset(this.getContext().getAssets(),
				"Roboto-Light.ttf");
		setTypeface(tf);
	}
}
