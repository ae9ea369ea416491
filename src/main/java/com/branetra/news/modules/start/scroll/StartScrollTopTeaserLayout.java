/*
 * FrameLayout for the top teaser that takes its height from its width at a fixed 4:3 ratio and can
 * swallow all touches through the public disableClicks field.
 */
package com.branetra.news.modules.start.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class StartScrollTopTeaserLayout extends FrameLayout {
    public boolean disableClicks = false;

    public StartScrollTopTeaserLayout(Context context) {
        super(context);
    }

    public StartScrollTopTeaserLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StartScrollTopTeaserLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is three quarters of the given width, e.g. a width of 1080 px gives 810 px;
        // both sizes are passed as exact.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // force a 4:3 aspect ratio
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (width * 3.0f / 4.0f), MeasureSpec.EXACTLY)
        );
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With disableClicks set, every touch is intercepted and consumed here, so child views get
        // no clicks.
        return disableClicks || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return disableClicks || super.onTouchEvent(event);
    }
}
