/*
 * Leading-margin span that indents the first lines of a paragraph by a fixed pixel amount and
 * draws nothing in the margin.
 */
package com.branetra.news.basic.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.style.LeadingMarginSpan;

public class CustomLeadingMarginSpan2 implements LeadingMarginSpan.LeadingMarginSpan2 {
    private int margin;
    private int lines;

    /**
     * The constructor takes the line count first and the margin second.
     */
    public CustomLeadingMarginSpan2(int count, int margin) {
        this.margin = margin;
        this.lines = count;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // The framework passes first as true for the lines counted by getLeadingMarginLineCount.
        // For example, count 3 and margin 100 indent lines one to three by 100 px and the rest by
        // 0.
        return first ? margin : 0;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir,
                                  int top, int baseline, int bottom,
                                  CharSequence text, int start, int end,
                                  boolean first, Layout layout) {
        //do nothing
    }

    @Override
    public int getLeadingMarginLineCount() {
        return lines;
    }

}
