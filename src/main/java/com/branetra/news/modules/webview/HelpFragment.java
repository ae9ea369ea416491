/*
 * Shows the help page in a web view and closes the hosting activity when a link leads to the root
 * path "/" on the same host as the page currently shown. All other navigations are left for the
 * web view to load.
 */
package com.branetra.news.modules.webview;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;

public class HelpFragment extends WebFragment {

	public static HelpFragment newInstance() {
		return new HelpFragment();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.webview, container, false);
		mWebView = (CustomWebView) v.findViewById(R.id.webview);

		initWebView();

		mWebView.loadUrl(getString(R.string.help_url));

		return v;
	}
	
	@Override
	public boolean shouldOverrideUriLoading(Uri uri) {
		String path = uri.getPath();
		if (!TextUtils.isEmpty(path) && path.equals("/")) {
			String oldUrl = mWebView.getUrl();
			if (TextUtils.isEmpty(oldUrl)) {
				// With no current URL there is no host to compare, so the navigation goes ahead.
				return false;
			} else {
				Uri u = Uri.parse(oldUrl);
				if (u == null) {
					return false;
				}
				
				// Returning true consumes the navigation, so the root page is not loaded while the
				// activity finishes; another host returns false.
				if (uri.getHost().equals(u.getHost())) {
					getActivity().finish();
					return true;
				}
			}
		}
		
		return false;
	}
	
}
