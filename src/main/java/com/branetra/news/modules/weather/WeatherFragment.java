/*
 * Hosts a web view that loads the weather template page and registers a "Weather" JavaScript
 * bridge through which the page reports its progress. Bridge calls reach this fragment through
 * templateCallback. When both mTemplateLoaded and mActivityLoaded are true, handleTemplateState
 * either calls the page's downloadNotSuccessful() or hands mLocalPathToJSON to
 * addDownloadedJsonWithPath. In both cases it clears the application's currentlyLoading flag.
 */
package com.branetra.news.modules.weather;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.utils.log.Log;

public class WeatherFragment extends WebFragment {
	private static final String TAG = "DownloadFragment";

	/**
	 * Set through the bridge once the page is ready to receive JSON; handleTemplateState checks it
	 * together with mActivityLoaded.
	 */
	private boolean mTemplateLoaded = false;
	private boolean mActivityLoaded = false;

	private boolean mLoadingFailed = false;

	/**
	 * Inserted between single quotes into the javascript: URL built in handleTemplateState.
	 */
	private String mLocalPathToJSON;

	public WeatherFragment() {
	}

	public static Fragment newInstance() {
		WeatherFragment f = new WeatherFragment();
		f.setArguments(new Bundle());

		return f;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.webview, container, false);
		mWebView = (CustomWebView) v.findViewById(R.id.webview);

		initWebView();

		// The bridge is registered in initWebView before this load, so page scripts can reach the
		// "Weather" object on the page they start in.
		mWebView.loadUrl(getString(R.string.weather_template));

		return v;

	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initWebView() {
		super.initWebView();

		mWebView.addJavascriptInterface(new WeatherWebInterface(getActivity(), templateCallback),
				"Weather");
	}

	/**
	 * Forwards each bridge call to the fragment's own method of the same name, so the bridge only
	 * sees the Callback interface.
	 */
	WeatherWebInterface.Callback templateCallback = new WeatherWebInterface.Callback() {
		@Override
		public void loadUrl(String url) {
			WeatherFragment.this.loadUrl(url);
		}

		@Override
		public void setTemplateLoaded(boolean loaded) {
			WeatherFragment.this.setTemplateLoaded(loaded);
		}

		@Override
		public void handleTemplateState() {
			WeatherFragment.this.handleTemplateState();
		}
	};

	@Override
	public void setTemplateLoaded(boolean loaded) {
		mTemplateLoaded = loaded;
	}

	@Override
	public void handleTemplateState() {
		Log.d(TAG, "temp state: " + mTemplateLoaded + ", act state: " + mActivityLoaded);
		// With either flag false the call only logs, and a later call checks both flags again.
		if (mTemplateLoaded && mActivityLoaded) {
			if (mLoadingFailed) {
				loadUrl("javascript:downloadNotSuccessful();");

				((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
			} else {
				loadUrl("javascript:addDownloadedJsonWithPath('" + mLocalPathToJSON + "');");
				((CustomApplication) getActivity().getApplication()).currentlyLoading.set(false);
			}
		}
	}
}
