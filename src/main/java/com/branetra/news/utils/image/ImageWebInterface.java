/*
 * Bridges JavaScript in a web page to native image fetching and counts how many images are still
 * outstanding. The page calls loadImage or loadImages to queue URLs, and a SimpleImageFetcherTask
 * fetches each one. Results come back through mOnImageLoaded, which either hands the file to the
 * page's addImage script or counts a failure. The counter falls on each failure and each page call
 * to loaded. It fires onImagesLoaded once it drops below minLimit, and it asks the page to run
 * getMissingImages when it reaches zero.
 */
package com.branetra.news.utils.image;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.branetra.news.modules.article.media.gallery.OnViewPagerEvent;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.SimpleImageFetcherTask;
import com.branetra.news.utils.log.Log;

import de.greenrobot.event.EventBus;

public class ImageWebInterface {

    public static final int MIN_LIMIT_PERCENT = 30;
    private static final String TAG = "ImageWebInterface";
    boolean firstImagesLoaded = false;
    /**
     * An empty filename means the fetch failed, so the image is counted as done. Otherwise the
     * page gets the md5 of the URL and the local filename.
     */
    SimpleImageFetcherTask.Callback mOnImageLoaded = new SimpleImageFetcherTask.Callback() {
        @Override
        public void allFetched() {
        }

        @Override
        public void oneFetched(String imageUrl, String filename) {
            if (TextUtils.isEmpty(filename)) {
                Log.w(TAG, "Loading Image failed: " + imageUrl);
                decreaseImagesToLoad();
            } else {
                mLoader.loadUrl("javascript:addImage('" + MiscUtils.md5(imageUrl) + "', '" + filename + "');");
            }
        }
    };
    private Activity mContext;
    private Callback mLoader;
    private int imagesToLoad;
    private int minLimit;

    public ImageWebInterface(Activity context, Callback loader) {
        mContext = context;
        mLoader = loader;
        imagesToLoad = 0;
        minLimit = 0;
    }

    @JavascriptInterface
    public void loadImage(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        // Queuing a new image re-arms the one-shot onImagesLoaded signal.
        firstImagesLoaded = false;
        imagesToLoad += 1;
        // The division is integer before Math.round, so 10 images give 300/100 = 3 and a minLimit
        // of 7, while 5 images give 150/100 = 1 and a minLimit of 4.
        minLimit = imagesToLoad - Math.round((imagesToLoad * MIN_LIMIT_PERCENT) / 100);
        Log.d(TAG, "imagesToLoad: " + imagesToLoad + ", minLimit: " + minLimit);
        new SimpleImageFetcherTask(mContext, mOnImageLoaded).execute(new String[]{imageUrl});
    }

    @JavascriptInterface
    public void loadImages(final String imageUrls) {
        firstImagesLoaded = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // imageUrls is a comma-separated list, and the counting and task launch run on a
                // new thread.
                String[] imageUrlsArray = imageUrls.split(",");
                int count = imageUrlsArray.length;
                imagesToLoad += count;
                minLimit = imagesToLoad - Math.round((imagesToLoad * MIN_LIMIT_PERCENT) / 100);
                Log.d(TAG, "imagesToLoad: " + imagesToLoad + ", minLimit: " + minLimit);
                new SimpleImageFetcherTask(mContext, mOnImageLoaded).execute(imageUrlsArray);
            }
        }).start();


    }

    @JavascriptInterface
    public void loaded() {
        decreaseImagesToLoad();
    }

    @JavascriptInterface
    public void scrollStarted() {
        EventBus.getDefault().post(new OnViewPagerEvent(true));
    }

    @JavascriptInterface
    public void scrollStopped() {
        EventBus.getDefault().post(new OnViewPagerEvent(false));
    }

    public void decreaseImagesToLoad() {
        imagesToLoad -= 1;
        Log.d(TAG, "images to load: " + imagesToLoad);

        // With 10 queued and minLimit 7, the fourth decrement leaves 6 and fires onImagesLoaded.
        // It fires only once until a new load clears the flag.
        if (!firstImagesLoaded && imagesToLoad < minLimit) {
            firstImagesLoaded = true;
            mLoader.onImagesLoaded();
        }

        if (imagesToLoad == 0) {
            mLoader.loadUrl("javascript:getMissingImages();");
        }
    }

    public interface Callback {
        void onImagesLoaded();

        void loadUrl(String script);
    }
}
