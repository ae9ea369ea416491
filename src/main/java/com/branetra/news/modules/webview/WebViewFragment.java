/*
 * Shows a URL in a retained web view fragment while the activity is locked to portrait. The URL
 * comes from saved state if present; otherwise from the fragment arguments, overridden by an
 * ARG_URL extra on the activity's intent. onCreateView loads it and shows the activity's loading
 * overlay. onViewCreated then hides the overlay, sets mActivityLoaded and calls
 * handleTemplateState. The host activity must be a DialogActionBarActivity, since several methods
 * cast to it.
 */
package com.branetra.news.modules.webview;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;

public class WebViewFragment extends WebFragment {

	private static final String TAG = "WebViewFragment";
	public static final String ARG_URL = "ARG_URL";

	private String mWebViewURL;

	public static Fragment newInstance(String webViewURL) {
		WebViewFragment f = new WebViewFragment();
		Bundle args = new Bundle();

		// An empty URL leaves ARG_URL out of the arguments, so onCreate reads null from them.
		if(!"".equals(webViewURL)) {
			args.putString(ARG_URL, webViewURL);
		}

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Restored state takes precedence over both arguments and intent, and it also resets
		// mLoadingFailed.
		if (savedInstanceState != null) {
			mWebViewURL = savedInstanceState.getString(ARG_URL);
			mLoadingFailed = false;
		} else {
			Intent i = getActivity().getIntent();

			mWebViewURL = getArguments() != null ? getArguments().getString(ARG_URL) : null;
			// When both are present, the intent extra replaces the URL from the arguments.
			if (i.hasExtra(ARG_URL)) {
				mWebViewURL = i.getStringExtra(ARG_URL);
			}
		}

		// The retained instance keeps mWebViewURL and the other fields across activity recreation.
		setRetainInstance(true);

		// Lock orientation to portrait
		lockScreenRotation(Configuration.ORIENTATION_PORTRAIT);
	}

	@Override
	public void onResume() {
		super.onResume();

		// On resume the current page is loaded again by its URL, or reloaded if the web view
		// reports none.
		String oldUrl = mWebView.getUrl();
		if (oldUrl != null) {
			mWebView.loadUrl(oldUrl);
		} else {
			mWebView.reload();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Unlike the other web fragments, this one inflates fragment_media, which must contain the
		// webview id.
		View v = inflater.inflate(R.layout.fragment_media, container, false);
		mWebView = (CustomWebView) v.findViewById(R.id.webview);

		initWebView();

		mWebView.loadUrl(mWebViewURL);

		((DialogActionBarActivity) getActivity()).showLoadingOverlay();

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The activity-side flag is set before handleTemplateState so that the check can pass once
		// the template flag is also set.
		mActivityLoaded = true;
		((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

		handleTemplateState();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so that onCreate, after recreation, takes the URL from this bundle.
		outState.putString(ARG_URL, mWebViewURL);

		super.onSaveInstanceState(outState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initWebView() {
		super.initWebView();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape hides the action bar and portrait shows it again; any other orientation leaves
		// it unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			((DialogActionBarActivity) getActivity()).getSupportActionBar().hide();
		}
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			((DialogActionBarActivity) getActivity()).getSupportActionBar().show();
		}
	}

	private void lockScreenRotation(int orientation) {
		switch (orientation) {
		case Configuration.ORIENTATION_PORTRAIT:
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;

		case Configuration.ORIENTATION_LANDSCAPE:
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;

		// Values other than portrait or landscape remove the lock by requesting
		// SCREEN_ORIENTATION_UNSPECIFIED.
		default:
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			break;
		}
	}

}
