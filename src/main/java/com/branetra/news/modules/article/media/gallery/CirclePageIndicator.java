/*
 * Draws a centered row of dots, one per page, and fills the dot of the selected page. setViewPager
 * makes this view the pager's page-change listener and reads its current item; after that,
 * onPageSelected stores each new position and redraws. The dot count comes from setRealCount when
 * that value is 0 or more, and from the pager's adapter otherwise. Measuring and drawing both ask
 * getCount, so changing either source calls requestLayout and invalidate. A position larger than
 * the count is wrapped onto a dot by modulo.
 */
package com.branetra.news.modules.article.media.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Row of dots below a pager, one per page, with the current page filled. For a pager that wraps
 * around (LoopViewPager) setRealCount gives the number of real pages, and positions are taken
 * modulo that count.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * The pager this view listens to; setViewPager detaches from the previous one, so only one
     * pager is followed at a time.
     */
    private ViewPager mViewPager;
    /**
     * Number of dots; below 0 the pager adapter's count is used.
     */
    private int mRealCount = -1;
    /**
     * The last position the pager reported, left unwrapped; getCurrentDot maps it onto a dot.
     */
    private int mCurrentPage;

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels, 3dp, so 9px at density 3; spacing and measured size are multiples of
     * it.
     */
    private float mRadius;

    public CirclePageIndicator(Context context) {
        super(context);
        init();
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3f,
                getResources().getDisplayMetrics());
        mPaintPage.setStyle(Paint.Style.FILL);
        mPaintPage.setColor(Color.argb(0x88, 0xff, 0xff, 0xff));
        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager view) {
        // The same pager again is skipped, so the listener is not added twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        if (mViewPager != null) {
            mViewPager.addOnPageChangeListener(this);
            // Reads the current item at once, so the right dot is filled before any page change is
            // reported.
            mCurrentPage = mViewPager.getCurrentItem();
        }
        requestLayout();
        invalidate();
    }

    public void setRealCount(int count) {
        mRealCount = count;
        requestLayout();
        invalidate();
    }

    private int getCount() {
        // A set count wins even when it is 0, which draws no dots; only a negative value falls
        // back to the adapter.
        if (mRealCount >= 0) {
            return mRealCount;
        }
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * Index of the filled dot; a negative or wrapped position is brought into 0..count-1.
     */
    private int getCurrentDot() {
        int count = getCount();
        if (count <= 0) {
            return -1;
        }
        // Adding count brings Java's negative remainder into range: with count 4, page 6 gives
        // 6%4=2 and then (2+4)%4=2, and page -1 gives -1%4=-1 and then (-1+4)%4=3.
        return ((mCurrentPage % count) + count) % count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Counts one diameter per dot and one diameter of gap between dots, plus padding and one
        // pixel: 3 dots of radius 9 give 54+36+1=91.
        int wanted = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + Math.max(0, count - 1) * 2 * mRadius + 1);
        int width = resolveSize(wanted, widthMeasureSpec);
        // One dot high plus padding; resolveSize keeps within an exact or at-most limit from the
        // parent.
        int height = resolveSize((int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1),
                heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        // A single page needs no indicator.
        if (count <= 1) {
            return;
        }
        // Centers lie four radii apart, which leaves a gap of one diameter; the row is centered in
        // the padded width. With 3 dots, radius 9, width 200 and no padding, totalWidth is 72,
        // left is 64, and the centers fall at 64, 100 and 136.
        float spacing = 4 * mRadius;
        float totalWidth = (count - 1) * spacing;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - totalWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = getCurrentDot();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, cy, mRadius, i == current ? mPaintFill : mPaintPage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
