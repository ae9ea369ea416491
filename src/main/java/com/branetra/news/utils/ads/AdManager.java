/*
 * Builds Google Publisher ad views from a single ad unit id template read from resources. The
 * manager is a lazily created singleton, and it is disabled when the template is empty. newAd does
 * not check isEnabled, so callers do that. Each Ad fills the template's {zone} and {pos}
 * placeholders, requests an ad with an optional content URL, and on success records its loaded
 * state and notifies a weakly held listener.
 */
package com.branetra.news.utils.ads;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.branetra.news.R;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

public class AdManager {

    private static final String TAG = "AdManager";

    /**
     * Passed to setAdSizes, which lets the server pick any of these sizes. The small set allows
     * only the two 50-pixel-high sizes.
     */
    public static final AdSize[] SMALL_VALID_AD_SIZES = {
            new AdSize(300, 50),
            new AdSize(320, 50)
    };

    public static final AdSize[] DEFAULT_VALID_AD_SIZES = {
            new AdSize(300, 50),
            new AdSize(320, 50),
            new AdSize(300, 75),
            new AdSize(320, 75),
            new AdSize(300, 100),
            new AdSize(320, 100),
            new AdSize(300, 150),
            new AdSize(320, 150),
            new AdSize(300, 250)
    };

    /**
     * Created on the first getInstance call and then reused. Resources are read only once, so
     * later contexts do not change the template.
     */
    private static AdManager instance = null;

    private final boolean enabled;

    /**
     * These match the literal text {zone} and {pos}. replaceFirst fills only the first occurrence,
     * and it treats '$' and '\' in the replacement as group references and escapes.
     */
    private final Pattern zonePattern = Pattern.compile("\\{zone\\}");
    private final Pattern posPattern = Pattern.compile("\\{pos\\}");

    private final String adUnitIdTemplate;

    private AdManager(Resources resources) {
        adUnitIdTemplate = resources.getString(R.string.ad_unit_id);
        enabled = !TextUtils.isEmpty(adUnitIdTemplate);
    }

    public static AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context.getResources());
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Ad newAd(Context context, String zone, String pos, AdSize[] validAdSizes) {
        return new Ad(context, zone, pos, validAdSizes);
    }

    /**
     * This is an inner class, so every Ad reads the template and patterns of the manager that
     * created it.
     */
    public class Ad {

        private final PublisherAdView adView;

        /**
         * loaded becomes true on the first successful load and is never reset. firstLoad stays
         * true until after the first onAdLoaded has notified the listener, so the listener sees
         * isFirstLoad() return true during that first callback.
         */
        private boolean loaded = false;
        private boolean firstLoad = true;
        /**
         * A weak reference keeps the Ad from holding its listener alive. A listener referenced
         * nowhere else can be collected and miss callbacks.
         */
        private WeakReference<OnLoadListener> onLoadListener = new WeakReference<>(null);

        private final AdListener listener = new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.e(TAG, "onAdLoaded(): " + adView.toString());
                loaded = true;
                OnLoadListener listener = onLoadListener.get();
                if (listener != null) {
                    listener.onLoad(Ad.this);
                }
                firstLoad = false;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Failures are only logged, and loaded and firstLoad keep their previous values.
                Log.e(TAG, "onAdFailedToLoad(" + errorCode + "): " + adView.toString());
            }
        };

        private Ad(Context context, String zone, String pos, AdSize[] validAdSizes) {
            adView = new PublisherAdView(context);
            adView.setAdSizes(validAdSizes);

            // For example, the template a/{zone}/{pos} with zone "home" and pos "top" becomes
            // a/home/top.
            String adUnitId = zonePattern.matcher(adUnitIdTemplate).replaceFirst(zone);
            adUnitId = posPattern.matcher(adUnitId).replaceFirst(pos);
            adView.setAdUnitId(adUnitId);

            adView.setAdListener(listener);
        }

        public void load(String url) {
            PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();

            // A null or empty URL sends the request without a content URL. Values that start with
            // http, including https, are passed unchanged, and anything else gets the fixed site
            // prefix.
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith("http")) {
                    builder.setContentUrl(url);
                } else {
                    // Fallback, don't change!
                    builder.setContentUrl("site:news-site.example " + url);
                }
             }

            adView.loadAd(builder.build());
        }

        public void load() {
            load(null);
        }

        public boolean isLoaded() {
            return loaded;
        }

        public boolean isFirstLoad() {
            return firstLoad;
        }

        public void setOnLoadListener(OnLoadListener listener) {
            // Null is stored as an empty reference, so onAdLoaded can always call get() without
            // checking the reference itself.
            if (listener == null) {
                this.onLoadListener = new WeakReference<>(null);
            } else {
                this.onLoadListener = new WeakReference<>(listener);
            }
        }

        public PublisherAdView getAdView() {
            return adView;
        }
    }

    public interface OnLoadListener {
        void onLoad(Ad ad);
    }
}
