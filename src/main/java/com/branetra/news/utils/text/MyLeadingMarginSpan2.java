/*
 * Indents the start of text lines by a fixed margin for a fixed number of lines and draws nothing
 * in the margin. Android marks the first mLines lines of the paragraph with first == true. With
 * LEFT the margin applies to those lines, and with any other side value it applies to the lines
 * that follow them instead.
 */
package com.branetra.news.utils.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

public class MyLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {

    public static final int LEFT = 0; // Beginn des Textes
    public static final int RIGHT = 1; // Ende des Textes

    private int mMargin;
    private int mLines;
    private int mSide;

    public MyLeadingMarginSpan2(int lines, int margin, int side) {
        mMargin = margin;
        mLines = lines;
        mSide = side;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top,
                                  int baseline, int bottom, CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
    }

    @Override
    public int getLeadingMargin(boolean first) {
        if ((mSide == LEFT && first) || (mSide != LEFT && !first))
            return mMargin;
        else
            return 0;
    }

    @Override
    public int getLeadingMarginLineCount() {
        return mLines;
    }
}
