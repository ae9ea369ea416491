/*
 * Opens a service page in a web view after C1Master supplies login, hash and token through an
 * asynchronous callback. The URL comes from a string resource with #SESSION and #LOGIN
 * placeholders. If any value is empty, both placeholders are removed; otherwise the session string
 * wraps hash and token in random three-character pieces.
 */
package com.branetra.news.modules.webview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.auth.c1.C1Master;
import com.branetra.news.R;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;

import java.util.Random;

public class AboServiceFragment extends WebFragment {

	/**
	 * Fifteen characters: digits 1 to 9 and a to f, with no 0.
	 */
	private static final String letters = "123456789abcdef";
	private static final int numLetters = letters.length();
	private static final Random random = new Random();
	
	public static Fragment newInstance() {
		AboServiceFragment f = new AboServiceFragment();
		f.setArguments(new Bundle());

		return f;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.webview, container, false);
		mWebView = (CustomWebView) v.findViewById(R.id.webview);

		initWebView();
		
		// The page loads inside the callback, so the view is returned first and stays blank until
		// the callback runs.
		C1Master.getInstance(getActivity()).getLoginAndHashAndToken(new C1Master.LoginAndHashAndTokenCallback() {
			@Override
			public void callback(String login, String hash, String token) {
				
				String url = getString(R.string.abo_service_url);
				if (TextUtils.isEmpty(login) || TextUtils.isEmpty(hash) || TextUtils.isEmpty(token)) {
					url = url.replace("#SESSION", "");
					url = url.replace("#LOGIN", "");
				} else {
					// Example: hash "H" and token "T" give e.g. "a1f" + "H" + "_" + "3c9" + "T" +
					// "e27", which is "a1fH_3c9Te27".
					url = url.replace("#SESSION", randomString() + hash + "_" + randomString() + token + randomString());
					url = url.replace("#LOGIN", login);
				}
				mWebView.loadUrl(url);
			}
		});

		return v;
	}
	
	private String randomString() {
		// nextInt(15) yields an index from 0 to 14, and each of the three characters is drawn
		// independently.
		return String.format("%c%c%c", letters.charAt(random.nextInt(numLetters)), letters.charAt(random.nextInt(numLetters)), letters.charAt(random.nextInt(numLetters)));
	}
	
}
