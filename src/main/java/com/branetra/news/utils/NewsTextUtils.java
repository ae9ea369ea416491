/*
 * Splits a headline into words and lays them out as a row of single-line TextViews inside a
 * ViewGroup. generateFormattedTitle produces the word list. A TextViewConfigurator, obtained from
 * addTextViewWithContext and set up through chained with/limitedBy calls, receives that list. Its
 * on() call then packs the words into chunks whose lengths fall between the minimum and maximum
 * lengths and adds one TextView per chunk. The counter the configurator keeps of views added in
 * the current run is what lets the item limit append an ellipsis to the last view.
 */
package com.branetra.news.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NewsTextUtils {
    /**
     * The separator class splits on '~', space and newline, and each run of adjacent separators
     * yields empty strings. For example, "A~B  c" gives [A, B, "", C] when uppercased. on() drops
     * those empty entries before packing.
     */
    public static List<String> generateFormattedTitle(String title, boolean uppercase) {
        if (title == null) return new ArrayList<>();
        List<String> splittedTitle = new ArrayList<>();
        String words[] = title.split("[~ \n]");
        for (String word : words) {
            if (uppercase) {
                splittedTitle.add(word.toUpperCase().trim());
            } else {
                splittedTitle.add(word.trim());
            }
        }
        return splittedTitle;
    }

    /**
     * Settings are held until on() runs. Zero in a color, size or item-count field means the
     * setting is not applied.
     */
    public static class TextViewConfigurator {

        private Context mContext;
        private List<String> mTitles;
        private int mMaxTitleLength = 18; //default: max 18 chars
        private int mMinTitleLength = 6; //default: min 6 chars
        private int mLeftPadding = 0, mRightPadding = 0, mTopPadding = 0, mBottomPadding = 0;
        private int mTextColor = 0, mBackgroundColor = 0;
        private float mTextSizePx = 0f;
        /**
         * Zero means no limit on the number of views.
         */
        private int mMaxItems = 0;
        /**
         * Set by limitedBy(max, true). When true, on() skips packing entirely and puts all words
         * into one view, so no item limit or ellipsis is applied.
         */
        private boolean mIgnoreTitleLength = false;
        private boolean mNoLineBreak = false;
        private Typeface mTypeface = null;

        /**
         * Reset at the start of each on() call. It is used as the index of the last added child,
         * which only holds because on() refuses to run on a group that already has children.
         */
        AtomicInteger mChildCount = new AtomicInteger(0);

        /**
         * Private, so instances come from addTextViewWithContext.
         */
        private TextViewConfigurator(Context context) {
            mContext = context;
        }

        public TextViewConfigurator withPaddingInPixels(int left, int top, int right, int bottom) {
            mLeftPadding = left;
            mTopPadding = top;
            mRightPadding = right;
            mBottomPadding = bottom;
            return this;
        }

        public TextViewConfigurator withTextColor(int color) {
            mTextColor = color;
            return this;
        }

        public TextViewConfigurator withTextSize(float sizePx) {
            mTextSizePx = sizePx;
            return this;
        }

        public TextViewConfigurator withBackgroundColor(int color) {
            mBackgroundColor = color;
            return this;
        }

        public TextViewConfigurator forEachTextItemOf(List<String> titles) {
            mTitles = titles;
            return this;
        }

        public TextViewConfigurator limitedBy(int maxItems) {
            mMaxItems = maxItems;
            return this;
        }

        public TextViewConfigurator limitedBy(int maxItems, boolean noEllipse) {
            mMaxItems = maxItems;
            mIgnoreTitleLength = noEllipse;
            return this;
        }

        public TextViewConfigurator noLineBreak() {
            mNoLineBreak = true;
            return this;
        }

        public TextViewConfigurator withLength(int minLength, int maxLength) {
            mMinTitleLength = minLength;
            mMaxTitleLength = maxLength;
            return this;
        }

        public TextViewConfigurator withTypeface(Typeface typeface) {
            mTypeface = typeface;
            return this;
        }

        /**
         * Words are appended one by one until the chunk is longer than the minimum length, or the
         * last word is reached, and then the chunk is emitted. Chunks at or above the maximum
         * length are re-split into smaller pieces. With min 6 and max 18, [Big, news, today] gives
         * "Big " (3 chars, so it keeps going), then "Big news" (8, emitted), then "today" (last
         * word, emitted).
         */
        public void on(ViewGroup viewGroup, Handler handler) {

            final StringBuilder item = new StringBuilder();
            int childCount = viewGroup.getChildCount();

            // FIXME Rewrite for cases when child count is > 0
            if (childCount > 0) return;

            List<String> words = new ArrayList<>();
            List<String> tmp = new ArrayList<>();
            for (String word : mTitles) {
                if (!TextUtils.isEmpty(word)) {
                    tmp.add(word);
                }
            }

            // The filtered list replaces the configured one, so later calls see it without the
            // empty entries.
            mTitles = tmp;

            mChildCount.set(0);
            // If titles is empty this still reaches addTextView, which then adds one view with
            // that joined result.
            String singleItem = MiscUtils.joiner(" ", mTitles);
            if (!mIgnoreTitleLength && singleItem.length() > mMinTitleLength) {

                final int size = mTitles.size();
                final StringBuilder word = new StringBuilder();

                for (int i = 0; i < size; ++i) {

                    item.append(mTitles.get(i));
                    String itemString = item.toString();

                    // limit item list to maxCount
                    if (mMaxItems != 0 && mMaxItems <= mChildCount.get()) {

                        TextView lastItem = (TextView) viewGroup.getChildAt(mChildCount.get() - 1);

                        if (lastItem != null) {
                            String text = lastItem.getText() == null ? "" : lastItem.getText().toString();
                            lastItem.setText(text + "\u2026");
                        }
                        return;
                    }

                    if (i != (size - 1) && itemString.length() <= mMinTitleLength) {
                        item.append(" "); // prepare next word
                    } else {
                        // This is an oversized chunk. Its words are regrouped, and each piece is
                        // emitted once its length exceeds the minimum, as long as the item limit
                        // still allows another view.
                        if (itemString.length() >= mMaxTitleLength) {
                            for (String titleWord : itemString.split(" ")) {
                                word.append(titleWord);
                                String wordString = word.toString();
                                // limit item list to maxCount
                                if (mMaxItems == 0 || mMaxItems > mChildCount.get()) {
                                    if (wordString.length() > mMinTitleLength) {
                                        addTextView(wordString, viewGroup);
                                        word.setLength(0);
                                    } else {
                                        word.append(" ");
                                    }
                                }
                            }
                        } else {
                            addTextView(itemString, viewGroup);
                        }
                        // Clearing the chunk here starts the next chunk with the following word.
                        item.setLength(0);
                    }
                }
            } else {
                addTextView(singleItem, viewGroup);
            }
        }

        private void addTextView(String itemString, ViewGroup viewGroup) {
            mChildCount.incrementAndGet();
            TextView view = new TextView(mContext);
            view.setText(itemString);
            // These are LinearLayout parameters, so the target group is expected to be a
            // LinearLayout or to accept them.
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            view.setTextIsSelectable(false);

            // only single line needed
            view.setSingleLine();
            view.setEllipsize(TextUtils.TruncateAt.END);


            view.setPadding(mLeftPadding, mTopPadding, mRightPadding, mBottomPadding);

            if (mTypeface != null) {
                view.setTypeface(mTypeface);
            }

            // The colors are color values, not resource ids; 0 means unset.
            if (mBackgroundColor != 0) {
                view.setBackgroundColor(mBackgroundColor);
            }

            if (mTextColor != 0) {
                view.setTextColor(mTextColor);
            }

            if (mTextSizePx != 0f) {
                // The stored size is applied as pixels, not scaled sp.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSizePx);
            }

            viewGroup.addView(view);
        }
    }

    /**
     * The only way to create a configurator. The context is used for every TextView it adds.
     */
    public static TextViewConfigurator addTextViewWithContext(Context context) {
        return new TextViewConfigurator(context);
    }
}
