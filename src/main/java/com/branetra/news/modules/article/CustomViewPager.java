package com.branetra.news.modules.article;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that leaves the gestures that start inside a registered rectangle to its children,
 * so an inner gallery pager there gets the horizontal swipes. The rectangle is in screen
 * coordinates and is set with initSubPager.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Screen coordinates, matched against getRawX and getRawY of the down event, not coordinates
     * local to this pager.
     */
    private final Rect mSubPagerRect = new Rect();

    /**
     * True while the current gesture started inside the sub pager's rectangle.
     */
    private boolean mSubPagerTouched = false;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers the area of the inner pager; an empty rectangle switches the special handling off.
     */
    public void initSubPager(int left, int top, int right, int bottom) {
        mSubPagerRect.set(left, top, right, bottom);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates, because the rectangle is in screen coordinates. An empty
                // rectangle never matches, so the pager behaves normally.
                mSubPagerTouched = !mSubPagerRect.isEmpty()
                        && mSubPagerRect.contains((int) ev.getRawX(), (int) ev.getRawY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The flag is cleared at the end of every gesture so the next down starts fresh.
                // The closing event is still left to the child.
                boolean wasTouched = mSubPagerTouched;
                mSubPagerTouched = false;
                if (wasTouched) {
                    return false;
                }
                break;
            default:
                break;
        }
        // Never intercepts while the gesture belongs to the inner pager, so this pager cannot take
        // its horizontal swipe.
        if (mSubPagerTouched) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
