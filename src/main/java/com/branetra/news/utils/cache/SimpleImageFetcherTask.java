/*
 * Loads a list of image URLs into the shared Cache, reusing a cached file when one exists and
 * downloading otherwise, and hands each URL with its local path to an optional Callback. Progress
 * for each image is published from doInBackground, and allFetched follows in onPostExecute when
 * the task runs through execute.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.branetra.news.utils.log.Log;

import java.io.File;

/**
 * Task that loads images into the cache and reports the local path of each
 * image to the callback.
 */
public class SimpleImageFetcherTask extends AsyncTask<String, String[], Void> {

	private static final String TAG = "ImageFetcherTask";

	private final Cache mCache;
	Context mContext;
	Callback mCallback;

	public SimpleImageFetcherTask(Context context, Callback callback) {
		mContext = context;
		mCallback = callback;
		mCache = Cache.getInstance(context);
	}


	@Override
	protected Void doInBackground(String... params) {
		Log.d(TAG, "doInBackground "+ Thread.currentThread().getId());
		for (String completeURLToImage : params) {
			if (TextUtils.isEmpty(completeURLToImage))
				continue;
			Log.d(TAG, "loading " + completeURLToImage);
			File file = mCache.getFileFromCache(completeURLToImage);
			String localPath;
			// On a cache miss the image is downloaded and the path that writeToCache returns is
			// used; on a hit the existing file's absolute path is reused.
			if (file == null) {
				long start = System.currentTimeMillis();
				localPath = mCache.writeToCache(completeURLToImage);
				long requestDuration = System.currentTimeMillis() - start;
				Log.d(TAG, "Bild URL: " + completeURLToImage + " Zeit: " + requestDuration + "ms");
			} else {
				localPath = file.getAbsolutePath();
			}

			// Published as a pair, with index 0 the URL and index 1 the local path, which
			// onProgressUpdate unpacks.
			String[] result = {completeURLToImage, localPath};
			publishProgress(result);
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(String[]... result) {
		super.onProgressUpdate(result);
		Log.d(TAG, "process " + Thread.currentThread().getId());
		// Only the first pair is read, since each publishProgress call passes exactly one.
		String[] single = result[0];
		if (mCallback != null) {
			mCallback.oneFetched(single[0], single[1]);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		Log.d(TAG, "post execute " + Thread.currentThread().getId());
		if (mCallback != null) {
			mCallback.allFetched();
		}
	}

	public static interface Callback {
		public void oneFetched(String url, String localPath);
		public void allFetched();
	}

}
