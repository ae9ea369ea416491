/*
 * Stand-in for the unserved Google Mobile Ads PublisherAdView, written from its callers
 * (AdManager, StartScrollAdapter, RessortScrollAdapter): a view that takes its ad unit id and
 * sizes; loadAd shows, without any network, a plain placeholder of its first size (light grey
 * with the word "Anzeige") and then calls its AdListener's onAdLoaded on the main thread.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

    private static final int PLACEHOLDER_BACKGROUND = 0xFFDDDDDD;
    private static final String PLACEHOLDER_TEXT = "Anzeige";

    private AdSize[] mAdSizes = new AdSize[0];
    private String mAdUnitId;
    private AdListener mAdListener;

    /** Size of the placeholder shown, null until a load has finished. */
    private AdSize mShownSize;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /**
     * Posted through the main looper, not View.post: the callers attach this view only after it
     * has loaded, and View.post would wait for the attach.
     */
    public void loadAd(PublisherAdRequest request) {
        // The request is ignored, and an unset ad unit id or size is not checked here, where the
        // Google Mobile Ads view throws IllegalStateException.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showPlaceholder();
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    private void showPlaceholder() {
        if (mAdSizes.length == 0) {
            return;
        }
        if (mShownSize == null) {
            setBackgroundColor(PLACEHOLDER_BACKGROUND);
            TextView label = new TextView(getContext());
            label.setText(PLACEHOLDER_TEXT);
            label.setTextColor(Color.DKGRAY);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            label.setGravity(Gravity.CENTER);
            addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mShownSize = mAdSizes[0];
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mShownSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(dpToPx(mShownSize.getWidth()), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(dpToPx(mShownSize.getHeight()), MeasureSpec.EXACTLY));
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
