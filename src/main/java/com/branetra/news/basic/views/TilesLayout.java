/*
 * ViewGroup that places its visible children row by row into a grid of rowCount by columnCount
 * cells, 4 by 2 unless changed, with cellSpacing of 2 dp. onMeasure and onLayout repeat the same
 * arithmetic so each child is measured exactly to the cell it is later laid out in. GONE children
 * are skipped and take no cell. The setters request a new layout.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

public class TilesLayout extends ViewGroup {

	private int rowCount;
	private int columnCount;
	private int cellSpacing;

	public TilesLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TilesLayout(Context context) {
		super(context);
		init();
	}

	public TilesLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		rowCount = 4;
		columnCount = 2;
		cellSpacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		final int w = r - l;
		final int h = b - t;

		final int cSpacing = cellSpacing;
		final int col = columnCount;
		final int row = rowCount;

		// Horizontally, spacing sits only between columns; vertically, it sits above every row.
		// The remainder of the integer division goes to the last column and row through tailW and
		// tailH: e.g. w 101, spacing 2 and two columns give cellW 49 and tailW 1; h 103 with four
		// rows gives cellH 23 and tailH 3, so the last row ends at 103.
		final int cellW = (w - (col - 1) * cSpacing) / col;
		final int cellH = (h - cSpacing * row) / row;

		final int tailH = h - (cSpacing + cellH) * row;
		final int tailW = w - ((cSpacing + cellW) * col - cSpacing);

		final int childCount = this.getChildCount();
		int rowIndex = 0;
		int columnIndex = 0;

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}

			int left = (cellW + cSpacing) * columnIndex;
			int top = cSpacing + (cellH + cSpacing) * rowIndex;
			int right = left + cellW;
			int bottom = top + cellH;

			if (columnIndex == columnCount - 1) {
				right += tailW;
			}
			if (rowIndex == rowCount - 1) {
				bottom += tailH;
			}

			child.layout(left, top, right, bottom);
			columnIndex++;
			if (columnIndex == columnCount) {
				rowIndex++;
				columnIndex = 0;
			}
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Both spec sizes are taken regardless of mode, so the layout fills whatever size its
		// parent passes, and children are measured EXACTLY to their cell.
		final int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = MeasureSpec.getSize(heightMeasureSpec);

		final int cSpacing = cellSpacing;
		final int col = columnCount;
		final int row = rowCount;

		final int cellW = (w - (col - 1) * cSpacing) / col;
		final int cellH = (h - cSpacing * row) / row;

		final int tailH = h - (cSpacing + cellH) * row;
		final int tailW = w - ((cSpacing + cellW) * col - cSpacing);

		final int childCount = this.getChildCount();
		int rowIndex = 0;
		int columnIndex = 0;

		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			int sW = cellW;
			int sH = cellH;
			if (columnIndex == columnCount - 1) {
				sW += tailW;
			}
			if (rowIndex == rowCount - 1) {
				sH += tailH;
			}

			child.measure(MeasureSpec.makeMeasureSpec(sW, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(sH, MeasureSpec.EXACTLY));

			columnIndex++;
			if (columnIndex == columnCount) {
				rowIndex++;
				columnIndex = 0;
			}
		}
		setMeasuredDimension(w, h);

	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
		this.requestLayout();
	}

	public int getColumnCount() {
		return columnCount;
	}

	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
		this.requestLayout();
	}

}
