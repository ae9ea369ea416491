/*
 * Shows a JavaScript-enabled WebView for an offer page URL that arrives through the fragment
 * arguments. The view's client intercepts two kinds of navigation. Links marked for outside
 * viewing are sent out as an ACTION_VIEW intent. One fixed app-scheme login link opens
 * AuthActivity's subscription screen and finishes the hosting activity. Every other URL loads
 * inside the view.
 */
package com.branetra.auth.aschendorff;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;

public class OfferPageWebFragment extends Fragment {

    private static final String ARG_OFFER_PAGE_URL = "ARG_OFFER_PAGE_URL";

    public static OfferPageWebFragment newInstance(String url) {
        final OfferPageWebFragment fragment = new OfferPageWebFragment();

        final Bundle args = new Bundle();
        // Stored in the arguments rather than in a field so it survives the framework recreating
        // the fragment.
        args.putString(ARG_OFFER_PAGE_URL, url);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final Context context = inflater.getContext();
        // The WebView is the whole view hierarchy; no layout is inflated.
        final WebView webView = new WebView(context);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new OfferPageWebViewClient());

        final String url = getArguments().getString(ARG_OFFER_PAGE_URL);
        webView.loadUrl(url);

        return webView;
    }

    private class OfferPageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The marker can appear anywhere in the URL, so any link that contains it leaves the
            // app; returning true stops the WebView from loading it as well.
            if (url.contains("external_web_view=true")) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getActivity().startActivity(intent);
                return true;
            } else if (url.equals("newscopenewsapp://Utils.login")) {
                    AuthActivity.openMyAboScreen(OfferPageWebFragment.this.getActivity(), new Authenticator.OnAuthenticationFinished() {
                        @Override
                        public void onAllowed(Context context) {

                        }

                        @Override
                        public void onNotAllowed() {

                        }
                    });
                    // Finishes the offer page so that pressing back from the login screen does not
                    // return to it.
                    getActivity().finish();
                return true;
            }
            // false lets the WebView load the URL itself.
            return false;
        }

    }

}
