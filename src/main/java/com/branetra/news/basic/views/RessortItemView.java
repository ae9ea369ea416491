/*
 * A RelativeLayout that keeps one ImageView child visible and paints a subtitle, a title and a
 * teaser itself. The setters store text or the update flag and request a redraw. onLayout records
 * the image's size in imageRect, and drawText reads it to shorten lines that sit beside the image.
 * dispatchDraw draws the children first, then stacks the three text blocks, each starting where
 * the height returned for the previous one ends. Text sizes and paddings are fixed once in init,
 * based on the screen-size class.
 */
package com.branetra.news.basic.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.branetra.news.R;

public class RessortItemView extends RelativeLayout {

	/**
	 * Single-character array so the char[] overloads of getTextWidths and drawText can measure and
	 * draw the truncation mark.
	 */
	private static char[] ellipsis = { 0x2026 };
	/**
	 * Values are in dp and indexed by the screenSizeIndex chosen in init: 1 for large, 2 for
	 * xlarge, 0 for every other size class.
	 */
	private static final float[] titleTextSizes = { 21f, 28f, 35f };
	private static final float[] subTitleTextSizes = { 16f, 23f, 30f };
	private static final float[] teaserTextSizes = { 13f, 20f, 27f };
	private static final float[] titleTopPaddings = { 2f, 5f, 8f };
	private static final float[] teaserTopPaddings = { 4f, 7f, 10f };
	private CharSequence title;
	private Paint titlePaint;
	private CharSequence subTitle;
	private Paint subTitlePaint;
	private CharSequence teaser;
	private Paint teaserPaint;
	/**
	 * Size of the image child from the last layout pass; only its width and height are read, to
	 * narrow lines whose top lies above the image height plus paddingImageBottom.
	 */
	private Rect imageRect;

	private float paddingTop;
	private float paddingLeft;
	private float paddingRight;
	private float paddingBottom;
	private float paddingImageBottom;
	private float paddingTitleTop;
	private float paddingTeaserTop;
	private float paddingLine;

	private Bitmap updatedIconBitmap;
	private Rect updatedIconSrcRect;
	private boolean updated;

	public RessortItemView(Context context) {
		super(context);
		init();
	}

	public RessortItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RessortItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Picks one index for all size arrays and converts each dp value to pixels once. For example,
	 * a large screen gives index 1, so title, subtitle and teaser use 28, 23 and 20 dp; a null
	 * configuration keeps index 0.
	 */
	private void init() {
		this.imageRect = new Rect(0, 0, 0, 0);
		Resources res = getResources();
		DisplayMetrics displayMetrics = res.getDisplayMetrics();
		Configuration config = res.getConfiguration();
		int screenSizeIndex = 0;
		if (config != null) {
			final int screenType = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
			switch (screenType) {
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenSizeIndex = 1;
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenSizeIndex = 2;
				break;
			default:
				screenSizeIndex = 0;
				break;
			}
		}

		this.titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, titleTextSizes[screenSizeIndex],
				displayMetrics));
		this.titlePaint.setTypeface(Typeface.SERIF);
		this.titlePaint.setColor(Color.BLACK);
		this.titlePaint.setStyle(Paint.Style.FILL);

		this.subTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.subTitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, subTitleTextSizes[screenSizeIndex],
				displayMetrics));
		this.subTitlePaint.setTypeface(Typeface.SANS_SERIF);
		this.subTitlePaint.setColor(res.getColor(R.color.color_primary));
		this.subTitlePaint.setStyle(Paint.Style.FILL);

		this.teaserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.teaserPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, teaserTextSizes[screenSizeIndex],
				displayMetrics));
		this.teaserPaint.setTypeface(Typeface.SANS_SERIF);
		this.teaserPaint.setColor(Color.BLACK);
		this.teaserPaint.setStyle(Paint.Style.FILL);

		final float defaultPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, displayMetrics);
		paddingBottom = paddingLeft = paddingRight = defaultPadding;
		paddingTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7f, displayMetrics);
		paddingTitleTop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, titleTopPaddings[screenSizeIndex], displayMetrics);

		paddingTeaserTop = paddingImageBottom = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				teaserTopPaddings[screenSizeIndex], displayMetrics);

		paddingLine = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, displayMetrics);
	}

	public CharSequence getTitle() {
		return title;
	}

	public void setTitle(CharSequence title) {
		this.title = title;
		this.invalidate();
	}

	public CharSequence getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(CharSequence subTitle) {
		this.subTitle = subTitle;
		this.invalidate();
	}

	public CharSequence getTeaser() {
		return teaser;
	}

	public void setTeaser(CharSequence teaser) {
		this.teaser = teaser;
		this.invalidate();
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
		this.invalidate();
	}

	/**
	 * Keeps the width RelativeLayout computed but takes the height spec's size whatever its mode,
	 * so the height comes from the parent and never from the text.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getMeasuredWidthAndState(), MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * Every pass keeps the first ImageView child and sets all other children to GONE, then copies
	 * that image's drawing rectangle; with no image, imageRect is emptied and lines use the full
	 * width.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int count = getChildCount();
		View imageView = null;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child != null) {
				if ((child instanceof ImageView) && (imageView == null)) {
					imageView = child;
				} else {
					child.setVisibility(View.GONE);
				}
			}
		}

		if (imageView != null) {
			imageView.getDrawingRect(imageRect);
		} else {
			imageRect.set(0, 0, 0, 0);
		}
	}

	/**
	 * Draws text downward from top edge y as wrapped lines, at most numLines of them, and returns
	 * lineHeight times the lines drawn, or 0 when the text is empty or not even one line fits
	 * above the bottom padding. With doDrawImage the update icon is drawn as a fontSize square at
	 * x, and the first line starts lineHeight to its right.
	 */
	private float drawText(Canvas canvas, CharSequence text, float x, float y, Paint paint, final int numLines,
			boolean doDrawImage) {
		if (TextUtils.isEmpty(text)) {
			return 0.0f;
		}

		final float fontSize = paint.getTextSize();
		final float lineHeight = fontSize + paddingLine;
		float maxWidth = getMeasuredWidth() - paddingLeft - paddingRight;
		final float maxHeight = getMeasuredHeight() - paddingTop - paddingBottom;

		if (y + lineHeight >= paddingTop + maxHeight) {
			return 0.0f;
		}

		if (doDrawImage) {
			if (updatedIconBitmap == null) {
				updatedIconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.update_icon);
				updatedIconSrcRect = new Rect(0, 0, updatedIconBitmap.getWidth(), updatedIconBitmap.getHeight());
			}
			RectF destRect = new RectF(x, y, x + fontSize, y + fontSize);
			canvas.drawBitmap(updatedIconBitmap, updatedIconSrcRect, destRect, null);
		}

		// Trailing space characters are cut off, then characters of Unicode type line or paragraph
		// separator are removed before measuring.
		int length = text.length();

		int i = length - 1;
		while ((i >= 0) && (Character.isSpaceChar(text.charAt(i)))) {
			length--;
			i--;
		}

		StringBuilder strBuilder = new StringBuilder();
		for (i = 0; i < length; i++) {
			char c = text.charAt(i);
			int type = Character.getType(c);
			if ((type == Character.LINE_SEPARATOR) || (type == Character.PARAGRAPH_SEPARATOR)) {
				continue;
			}
			strBuilder.append(c);

		}
		text = strBuilder.toString();
		length = text.length();

		float[] charWidths = new float[length];
		paint.getTextWidths(text, 0, length, charWidths);

		int lineCount = 0;
		int lineEnd = 0;

		float totalHeight = 0.0f;
		while (true) {

			// lines next to the image are shortened by the image width
			float lineWidth = (y < paddingTop + imageRect.height() + paddingImageBottom) ? (maxWidth - imageRect
					.width()) : maxWidth;
			lineCount++;
			// A line is final if it is the numLines-th line or if one more line would reach the
			// bottom padding; e.g. with numLines 3 the third line gets the ellipsis whenever text
			// remains.
			final boolean ellipsize = (numLines == lineCount)
					|| (y + 2 * lineHeight >= paddingTop + maxHeight) ? true : false;

			float lineFromX = x;
			// leave room for the update icon on the first line
			if (doDrawImage && lineCount == 1) {
				lineWidth -= lineHeight;
				lineFromX = x + lineHeight;
			}
			final float lineToX = lineFromX + lineWidth;
			int lineStart = lineEnd;
			float width = lineFromX;
			int breakpoint = -1;
			int endBreakpoint = -1;

			// Greedy fill: leading spaces are skipped by moving lineStart, the last space and last
			// dash are remembered, and the loop stops before the first character that would pass
			// lineToX.
			while (lineEnd < length) {
				char c = text.charAt(lineEnd);
				if (Character.isSpaceChar(c)) {
					if (lineEnd == lineStart) {
						lineStart++;
						lineEnd++;
						continue;
					}
					endBreakpoint = lineEnd;
				} else if (Character.getType(c) == Character.DASH_PUNCTUATION) {
					breakpoint = lineEnd;
				}

				final float nextWidth = width + charWidths[lineEnd];
				if (nextWidth > lineToX) {
					break;
				}
				width = nextWidth;
				lineEnd++;
			}

			// On a non-final line that overflowed, break after the last dash if it follows the
			// last space and is not the overflowing character, else at the last space; with
			// neither, the word is split where it overflowed.
			if (!ellipsize) {
				if (lineEnd < length) {
					if ((breakpoint != -1) && (breakpoint != lineEnd) && (breakpoint > endBreakpoint)) {
						lineEnd = breakpoint + 1;
					} else if (endBreakpoint != -1) {
						lineEnd = endBreakpoint;
					}
				}
			}
			// Step back one character at a time, reducing width, until the ellipsis fits before
			// lineToX and the line no longer ends in a space; width then marks where the ellipsis
			// is drawn.
			if (ellipsize && lineEnd < length) {
				float[] ellipsisWidth = new float[1];
				paint.getTextWidths(ellipsis, 0, 1, ellipsisWidth);
				do {
					width -= charWidths[lineEnd - 1];
					lineEnd--;
				} while ((width + ellipsisWidth[0] > lineToX)
						|| ((lineEnd > 0) && Character.isSpaceChar(text.charAt(lineEnd - 1))));
			}

			// y is the line's top edge, so the baseline sits one font size lower.
			final float drawY = y + fontSize;

			canvas.drawText(text, lineStart, lineEnd, lineFromX, drawY, paint);
			if (ellipsize && lineEnd < length) {
				canvas.drawText(ellipsis, 0, 1, width, drawY, paint);
			}

			y += lineHeight;
			totalHeight += lineHeight;
			if ((lineEnd >= length) || (ellipsize)) {
				break;
			}
		}

		return totalHeight;

	}

	/**
	 * Text is painted after the children so it lies over them. Subtitle, with the update icon when
	 * updated, and title get up to three lines each, and the teaser fills what is left.
	 * paddingTitleTop and paddingTeaserTop are added even when the block above drew nothing.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float y = paddingTop;
		float x = paddingLeft;
		y += paddingTitleTop
				+ drawText(canvas, getSubTitle(), x, y, subTitlePaint, 3, updated);
		y += paddingTeaserTop + drawText(canvas, getTitle(), x, y, titlePaint, 3, false);
		drawText(canvas, getTeaser(), x, y, teaserPaint, Integer.MAX_VALUE, false);
	}

}
