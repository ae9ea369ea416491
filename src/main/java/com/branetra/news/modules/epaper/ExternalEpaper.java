/*
 * Sends the user to an external e-paper target or, when it can't be started, to a promotion
 * screen. open() treats a configured value containing "://" as a URL and anything else as a
 * package to launch, and any exception from starting it opens this activity. The activity hosts
 * one fragment whose resource texts are optionally rendered as HTML. Its two buttons either go
 * back or open a store URL, with a second URL as fallback.
 */
package com.branetra.news.modules.epaper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branetra.news.R;

public class ExternalEpaper extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_epaper);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_external_epaper, container, false);
            // With the HTML flag off, the layout's own texts stay as inflated and only the button
            // listeners below are set.
            if (getResources().getBoolean(R.bool.externalEpaperHTMLenabled)) {
                try {

                    // These views are looked up by name at runtime through getIdentifier and the
                    // app's package, not by generated id constants.
                    TextView upperTextView = (TextView) rootView.findViewById(getResources().getIdentifier(
                            "txt_html_uppertext", "id",
                            getActivity().getPackageName()));
                    TextView centerTextView = (TextView) rootView.findViewById(getResources().getIdentifier(
                            "txt_html_centertext", "id",
                            getActivity().getPackageName()));
                    TextView lowerTextView = (TextView) rootView.findViewById(getResources().getIdentifier(
                            "txt_html_install_now", "id",
                            getActivity().getPackageName()));
                    TextView promoTextView = (TextView) rootView.findViewById(getResources().getIdentifier(
                            "txt_sepcial_offer", "id",
                            getActivity().getPackageName()));
                    // LinkMovementMethod makes links in the promo text clickable. getText keeps
                    // its styled spans, where getString would return plain text.
                    promoTextView.setMovementMethod(LinkMovementMethod.getInstance());
                    upperTextView.setText(Html.fromHtml(getString(R.string.externalEpaperHTMLUpperText)));
                    centerTextView.setText(Html.fromHtml(getString(R.string.externalEpaperHTMLCenterText)));
                    lowerTextView.setText(getString(R.string.externalEpaperInstallNow));
                    promoTextView.setText(getText(R.string.externalEpaperHTMLOfferText));

                } catch (ClassCastException e) {
                    throw e;
                }
            }
            rootView.findViewById(R.id.txt_not_now).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().onBackPressed();
                }
            });
            rootView.findViewById(R.id.txt_goto_store).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.externalEpaperStoreUrl)));
                    // If no app handles the store URL, startActivity throws
                    // ActivityNotFoundException and the fallback URL is opened instead; a failure
                    // there is not caught.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.externalEpaperStoreFallbackUrl)));
                        startActivity(fallbackIntent);
                    }
                }
            });
            return rootView;
        }
    }


    /**
     * Returns false only when the external e-paper flag is off. When the flag is on, it returns
     * true whether the external target or the fallback screen was started.
     */
    public static boolean open(Context c) {

        Resources res = c.getResources();
        if (res.getBoolean(R.bool.externalEpaperEnabled)) {

            String externalEpaperIntentUrl = c.getString(R.string.externalEpaperIntentUrl);
            Intent intent;
            if (externalEpaperIntentUrl.contains("://")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalEpaperIntentUrl));
            } else {
                // A package name that does not resolve gives a null launch intent, so starting it
                // fails and the catch below opens the fallback screen.
                intent = c.getPackageManager().getLaunchIntentForPackage(externalEpaperIntentUrl);
            }
            try {
                c.startActivity(intent);

            } catch (Exception e) {
                c.startActivity(new Intent(c, ExternalEpaper.class));
            }
            return true;
        }
        return false;
    }

}
