/*
 * Shows the Evolver login pages in a JavaScript-enabled WebView with an EvolverHelper bridge
 * attached. The view is returned at once. The bridge is added and the start page loaded only when
 * C1Helper delivers a tracking id, so the first page loads with the bridge already in place.
 */
package com.branetra.auth.evolver;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branetra.auth.c1.C1Helper;
import com.branetra.news.R;

public class EvolverWebFragment extends Fragment {

  private EvolverHelper evolver;

  public static EvolverWebFragment newInstance() {
    return new EvolverWebFragment();
  }

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final Context context = inflater.getContext();
    final WebView view = new WebView(context);
    view
      .getSettings()
      .setJavaScriptEnabled(true);

    view.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // only the login service's own pages load inside this WebView (it carries the EvolverHelper bridge),
        // any other page opens outside
        if (Uri.parse(context.getString(R.string.evolver_ui_url)).getHost().equals(Uri.parse(url).getHost())) {
          return false;
        }
        // The URL opens in whichever app handles ACTION_VIEW, started from the host activity.
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
      }
    });

    C1Helper c1Helper = C1Helper.getInstance(context);
    c1Helper.getTrackingId(new C1Helper.TrackingIdCallback() {
      @Override
      public void callback(String c1_tracking_id) {
        // A new helper for each tracking id; it reads the same shared preferences as every other
        // instance.
        evolver = new EvolverHelper(context, c1_tracking_id);
        // The page reaches the bridge as window.EvolverHelper.
        view.addJavascriptInterface(evolver.createInterface(view), "EvolverHelper");
        view.loadUrl(context.getString(R.string.evolver_ui_url));
      }
    });

    return view;
  }
}
