/*
 * Loads images into ImageViews through two Picasso instances and uses a copy of a URL already
 * cached on disk when one exists. ImageLab is a process-wide singleton that resolves each source
 * and returns a LabCreator. The caller chains options on it and then calls into, which builds the
 * Picasso request. Each request built this way is tagged with ImageLab's TAG, and cancelAll relies
 * on that tag to cancel them in bulk.
 */
package com.branetra.news.utils.image;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.cache.CustomPicasso;
import com.branetra.news.utils.log.Log;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ImageLab {

    private static final String TAG = "ImageLab";
    private static ImageLab INSTANCE;
    private final Picasso customPicasso;
    private final Picasso labPicasso;
    private Context mContext;

    private ImageLab(Context context) {
        mContext = context;
        customPicasso = CustomPicasso.get(context);
        // Second Picasso with logging turned off, used for cached files loaded by path.
        labPicasso = new Picasso.Builder(context).loggingEnabled(false).build();
    }

    /**
     * Builds the instance from the application context, so an Activity passed in is not kept. Once
     * the instance exists, later calls return it and ignore their argument.
     */
    public static ImageLab getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ImageLab.class) {
                INSTANCE = new ImageLab(context.getApplicationContext());
            }
        }

        return INSTANCE;
    }

    /**
     * A cached file that exists on disk is loaded by absolute path through labPicasso. A URL with
     * no cache entry, or whose file is gone, goes to customPicasso with the original URL.
     */
    public LabCreator load(String url) {
        File file = Cache.getInstance(mContext).getFileFromCache(url);

        if (file != null && file.exists()) {
            return new LabCreator(file.getAbsolutePath(), true, customPicasso, labPicasso);
        }

        return new LabCreator(url, customPicasso, labPicasso);
    }

    public LabCreator load(File file) {
        return new LabCreator(file, customPicasso, labPicasso);
    }

    /**
     * This reaches every request because withPicasso tags each request with this TAG on whichever
     * instance loads it.
     */
    public void cancelAll() {
        customPicasso.cancelTag(TAG);
        labPicasso.cancelTag(TAG);
    }

    /**
     * Either Picasso may own the request for this view, so both are asked to cancel.
     */
    public void cancelRequest(ImageView imageView) {
        customPicasso.cancelRequest(imageView);
        labPicasso.cancelRequest(imageView);
    }

    public interface Callback extends com.squareup.picasso.Callback {
    }

    public static class LabCreator {

        private static final String TAG = "LabCreator";
        private final Picasso customPicasso;
        private final Picasso labPicasso;
        private boolean mCenterCrop;
        /**
         * Each constructor sets only one of mImageFile, mUrl or mLocalUrl, and withPicasso checks
         * them in that order.
         */
        private String mUrl = null;
        private String mLocalUrl = null;
        private File mImageFile = null;
        private boolean mFit;
        private ImageView mImageView = null;
        /**
         * Zero means no error placeholder; only positive values are applied.
         */
        private int mErrorResource = 0;
        private boolean mNoFade = false;

        public LabCreator(File file, Picasso customPicasso, Picasso labPicasso) {
            mImageFile = file;
            this.customPicasso = customPicasso;
            this.labPicasso = labPicasso;
        }

        private LabCreator(String url, Picasso customPicasso, Picasso labPicasso) {
            mUrl = url;
            this.customPicasso = customPicasso;
            this.labPicasso = labPicasso;
        }

        private LabCreator(String url, boolean local, Picasso customPicasso, Picasso labPicasso) {
            if (local) {
                mLocalUrl = url;
            } else {
                mUrl = url;
            }

            this.customPicasso = customPicasso;
            this.labPicasso = labPicasso;
        }

        public LabCreator error(int errorImage) {
            mErrorResource = errorImage;
            return this;
        }

        public LabCreator centerCrop() {
            mCenterCrop = true;
            return this;
        }

        public LabCreator fit() {
            mFit = true;
            return this;
        }

        public LabCreator noFade() {
            mNoFade = true;
            return this;
        }

        public void into(ImageView imageView) {
            into(imageView, null);
        }

        /**
         * Any exception thrown while building or starting the request is logged and swallowed, so
         * a failed load never reaches the caller.
         */
        public void into(ImageView imageView, Callback callback) {
            mImageView = imageView;

            try {
                withPicasso(callback);
            } catch (Exception e) {
                Log.e(TAG, "Error while loading image", e);
            }
        }

        private void withPicasso(Callback callback) {
            RequestCreator requestCreator = null;

            if (mImageFile != null) {
                requestCreator = customPicasso.load(mImageFile);
            } else if (!TextUtils.isEmpty(mUrl)) {
                requestCreator = customPicasso.load(mUrl);
            } else if (!TextUtils.isEmpty(mLocalUrl)) {
                requestCreator = labPicasso.load("file://" + mLocalUrl);
            } else {
                return;
            }

            // The shared ImageLab tag lets cancelAll reach this request.
            requestCreator = requestCreator.tag(ImageLab.TAG);

            if (mErrorResource > 0) {
                requestCreator = requestCreator.error(mErrorResource);
            }

            if (mFit) {
                requestCreator = requestCreator.fit();
            }

            if (mNoFade) {
                requestCreator.noFade();
            }

            if (callback == null) {
                requestCreator.into(mImageView);
            } else {
                requestCreator.into(mImageView, callback);
            }
        }
    }
}
