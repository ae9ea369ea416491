/*
 * JavaScript bridge whose annotated methods let the weather page signal progress. complete sets
 * the application's startTemplateLoadingComplete flag. templateReadyToLoadJSON marks the template
 * loaded through the callback and then asks it to re-evaluate the loading state.
 */
package com.branetra.news.modules.weather;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import com.branetra.news.CustomApplication;

public class WeatherWebInterface {
	private static final String TAG = "FavouritesWebInterface";

	Activity mActivity;
	Callback mCallback;

	public WeatherWebInterface(Activity activity, Callback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	@JavascriptInterface
	public void complete() {
		((CustomApplication) mActivity.getApplication()).startTemplateLoadingComplete.set(true);
	}
	
	@JavascriptInterface
	public void templateReadyToLoadJSON() {
		// The flag is set before handleTemplateState so that the check already sees the template
		// as loaded.
		mCallback.setTemplateLoaded(true);
		mCallback.handleTemplateState();
	}

	public interface Callback {
		void loadUrl(String url);

		void setTemplateLoaded(boolean loaded);

		void handleTemplateState();
	}
}
