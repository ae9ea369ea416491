package com.branetra.news.basic;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;

/**
 * Shows a page's full screen view (e.g. a video switched to full screen) in the given container:
 * the container is shown with the video, the activity goes full screen and the callback hides the
 * regular content; closing the full screen view reverses this and gives the container back the
 * visibility it had.
 */
public class CustomWebChromeClient extends WebChromeClient {

    public interface Callback {
        void showContentView();

        void hideContentView();
    }

    private final Activity mActivity;
    private final View mVideoContainer;
    private final Callback mCallback;

    private View mCustomView;
    private int mContainerVisibility;
    private CustomViewCallback mCustomViewCallback;

    public CustomWebChromeClient(Activity activity, View videoContainer, Callback callback) {
        mActivity = activity;
        mVideoContainer = videoContainer;
        mCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second full screen request, or a container that cannot hold children, is declined at
        // once. The callback tells the page it is not in full screen.
        if (mCustomView != null || !(mVideoContainer instanceof ViewGroup)) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        // Saved so that onHideCustomView restores the container's earlier visibility instead of
        // forcing one.
        mContainerVisibility = mVideoContainer.getVisibility();

        ((ViewGroup) mVideoContainer).addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoContainer.setVisibility(View.VISIBLE);
        if (mActivity != null) {
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mCallback.hideContentView();
    }

    @Override
    public void onHideCustomView() {
        // With no custom view shown there is nothing to undo, so a repeated call does nothing.
        if (mCustomView == null) {
            return;
        }
        ((ViewGroup) mVideoContainer).removeView(mCustomView);
        mVideoContainer.setVisibility(mContainerVisibility);
        if (mActivity != null) {
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mCallback.showContentView();

        mCustomView = null;
        // The page is told only after the layout and window flags are back to normal.
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
    }
}
