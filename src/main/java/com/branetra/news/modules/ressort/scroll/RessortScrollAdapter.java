/*
 * Feeds a vertical RecyclerView with a ressort's articles, where some list entries are ad-banner
 * placeholders that get a live ad view instead of article content. The constructor copies the
 * list. When ads are enabled and the ressort has an OMS tag, it also creates three ads that share
 * one load listener, and the fragment calls loadAds right after construction. Binding gives each
 * banner holder the ad picked by its position, and the attach and detach callbacks move each ad's
 * single view into and out of the holder now on screen. articlesUpdated replaces the whole list
 * and redraws.
 */
package com.branetra.news.modules.ressort.scroll;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.LayoutManager;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.ressort.AvailableRessortsManager;
import com.branetra.news.utils.ads.AdManager;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.plus.PlusContent;
import com.branetra.news.utils.text.Filter;

import java.util.ArrayList;
import java.util.List;

class RessortScrollAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private interface ViewType {
        final int TYPE_ARTICLE = 0;
        final int TYPE_AD_BANNER = 1;
    }

    private final Fragment fragment;
    private final Context context;
    private final RecyclerView recyclerView;
    private final Ressort ressort;
    private final boolean leftAligned;
    private final LayoutInflater inflater;
    /**
     * Either zero or three ads, indexed by banner slot; the empty array turns loadAds and banner
     * binding into no-ops.
     */
    private final AdManager.Ad[] ads;
    /**
     * Shared by all three ads; null whenever ads is empty.
     */
    private final AdManager.OnLoadListener onLoadListener;

    private ArrayList<Article> articles = new ArrayList<>();
    /**
     * Click handler set on every left-aligned article row; it reads the adapter position stored as
     * the row's tag.
     */
    private View.OnClickListener openArticle;

    RessortScrollAdapter(Fragment fragment, RecyclerView recyclerView, Ressort ressort, List<Article> latestArticles,
                         boolean leftAligned, View.OnClickListener openArticle) {

        this.fragment = fragment;
        this.recyclerView = recyclerView;
        this.ressort = ressort;
        // Copied so later changes to the caller's list do not alter what the adapter shows.
        this.articles = new ArrayList<Article>(latestArticles);
        this.leftAligned = leftAligned;
        this.openArticle = openArticle;

        context = recyclerView.getContext();
        inflater = LayoutInflater.from(context);

        AdManager adManager = AdManager.getInstance(context);

        if (adManager.isEnabled()) {
            // The OMS tag comes from the registered ressort with the same path, not from the
            // passed ressort; a missing ressort or missing tags yields null and therefore no ads.
            Ressort ressortForAd = AvailableRessortsManager.getInstance().getRessort(ressort.getRessortPath());
            String omsTag = ressortForAd != null && ressortForAd.getTags() != null ?
                    ressortForAd.getTags().getOMSTag() : null;

            if (!TextUtils.isEmpty(omsTag)) {
                // Slot order matches banner order: b1 uses the small size set, b2 and b3 the
                // default one.
                ads = new AdManager.Ad[]{
                        adManager.newAd(context, omsTag, "b1", AdManager.SMALL_VALID_AD_SIZES),
                        adManager.newAd(context, omsTag, "b2", AdManager.DEFAULT_VALID_AD_SIZES),
                        adManager.newAd(context, omsTag, "b3", AdManager.DEFAULT_VALID_AD_SIZES)
                };

                onLoadListener = new AdManager.OnLoadListener() {
                    @Override
                    public void onLoad(AdManager.Ad ad) {
                        // Only the first load needs this. A banner holder already on screen was
                        // attached before its ad had loaded, so onViewAttachedToWindow skipped
                        // adding the view. Replaying it for the visible holder bound to this ad
                        // inserts the view now.
                        if (ad.isFirstLoad()) {
                            RecyclerView recyclerView = RessortScrollAdapter.this.recyclerView;
                            LayoutManager layoutManager = recyclerView.getLayoutManager();
                            if (layoutManager instanceof LinearLayoutManager) {
                                int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                                int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                                // NO_POSITION means there are no visible rows, for example while
                                // the list is empty or not yet laid out.
                                if (first != RecyclerView.NO_POSITION && last != RecyclerView.NO_POSITION) {
                                    for (int i = first; i <= last; ++i) {
                                        ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(i);
                                        if (viewHolder instanceof AdBannerViewHolder && ((AdBannerViewHolder) viewHolder).ad == ad) {
                                            onViewAttachedToWindow(viewHolder);
                                        }
                                    }
                                }
                            }
                        }
                    }
                };
                for (AdManager.Ad ad : ads) {
                    ad.setOnLoadListener(onLoadListener);
                }
            } else {
                // Ads are enabled but there is no OMS tag: the fragment still inserts banner
                // placeholders, but their holders never get an ad.
                ads = new AdManager.Ad[0];
                onLoadListener = null;
            }
        } else {
            ads = new AdManager.Ad[0];
            onLoadListener = null;
        }
    }

    /**
     * Positions are adapter positions, so banner placeholder entries count.
     */
    public Article getItem(int position) {
        return articles.get(position);
    }

    /**
     * Passes the ressort title to each ad's load; completion arrives through onLoadListener.
     */
    public void loadAds() {
        for (AdManager.Ad ad : ads) {
            ad.load(ressort.getRessortTitle());
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case ViewType.TYPE_ARTICLE:
                if (leftAligned) {
                    return new LeftAlignedViewHolder(inflater.inflate(R.layout.fragment_ressort_item_left, parent, false));
                } else {
                    return new RightAlignedViewHolder(inflater.inflate(R.layout.fragment_ressort_item, parent, false));
                }
            case ViewType.TYPE_AD_BANNER:
                return new AdBannerViewHolder(inflater.inflate(R.layout.ad_container, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only left-aligned article rows get data bound. Banner holders only get their ad assigned
        // here, and the ad view itself is added in onViewAttachedToWindow.
        if (leftAligned && holder instanceof LeftAlignedViewHolder) {
            holder.itemView.setOnClickListener(openArticle);

            final LeftAlignedViewHolder viewHolder = (LeftAlignedViewHolder) holder;
            Article article = articles.get(position);

            // The position tag is how the shared click listener knows which adapter entry was
            // tapped.
            viewHolder.itemView.setTag(position);
            viewHolder.title.setText(Html.fromHtml(article.getTitle()));
            viewHolder.teaser.setText(Html.fromHtml(article.getTeaserText()));
            // The subtitle is filtered before HTML parsing; plus articles get a small icon
            // prepended, so the text is set as spannable.
            CharSequence subtitleText = Html.fromHtml(Filter.filterString(article.getFormattedSubTitle(false)));
            if(PlusContent.isPlus(article)) {
                subtitleText = PlusContent.prepend(PlusContent.Icon.NORMAL_SMALL, subtitleText);
            }
            viewHolder.subtitle.setText(subtitleText, TextView.BufferType.SPANNABLE);

            String imageUrl = article.getImageURL();
            // Hidden first because holders are recycled: otherwise a reused row would keep showing
            // the previous article's image, and would still show it if the new load fails.
            viewHolder.imageView.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(imageUrl)) {
                ImageLab.getInstance(context)
                        .load(imageUrl)
                        .into(viewHolder.imageView, new ImageLab.Callback() {
                            @Override
                            public void onSuccess() {
                                // The image only appears and gets its size after a successful
                                // load; on error it stays hidden.
                                viewHolder.imageView.setVisibility(View.VISIBLE);
                                measureImageView(context, viewHolder);
                            }

                            @Override
                            public void onError(Exception e) {
                                System.gc();
                            }
                        });
            }

            // The teaser is cut to four lines with a trailing ellipsis.
            viewHolder.teaser.setEllipsize(TextUtils.TruncateAt.END);
            viewHolder.teaser.setMaxLines(4);
            viewHolder.teaser.setIncludeFontPadding(false);
            viewHolder.teaser.setText(Html.fromHtml(article.getTeaserText()));

        } else if (holder instanceof AdBannerViewHolder) {
            // Banners sit at positions 0, 6 and 12, so dividing by AD_BANNER_DENSITY gives slot 0,
            // 1 or 2; for example 12 / 6 = 2 picks the third ad. The bound check keeps the
            // holder's ad null when ads is empty.
            int index = position / RessortScrollFragment.AD_BANNER_DENSITY;
            if (index < ads.length) {
                ((AdBannerViewHolder) holder).ad = ads[index];
            }
        }
    }

    /**
     * Fixes the image at 120 by 90 dp converted to pixels; at density 2.0 that is 240 by 180 px.
     */
    private void measureImageView(Context context, LeftAlignedViewHolder viewHolder) {

        ViewGroup.LayoutParams layoutParams = viewHolder.imageView.getLayoutParams();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, displayMetrics);
        layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, displayMetrics);

        viewHolder.imageView.setLayoutParams(layoutParams);
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        if (holder instanceof AdBannerViewHolder) {
            AdManager.Ad ad = ((AdBannerViewHolder) holder).ad;
            if (ad != null) {
                PublisherAdView adView = ad.getAdView();
                // An ad has one view, which may still sit in another holder's container, and a
                // view can have only one parent, so it is detached first.
                ViewParent adParent = adView.getParent();
                if (adParent instanceof ViewGroup) {
                    ((ViewGroup) adParent).removeView(adView);
                }
                // An unloaded ad is left out here; the first-load listener replays this method
                // once loading finishes.
                if (ad.isLoaded() && holder.itemView instanceof FrameLayout) {
                    ((FrameLayout) holder.itemView).addView(adView);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                    // The same margin goes above and below the centered ad.
                    params.topMargin = params.bottomMargin
                            = context.getResources().getDimensionPixelSize(R.dimen.default_size);
                    adView.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        if (holder instanceof AdBannerViewHolder) {
            AdManager.Ad ad = ((AdBannerViewHolder) holder).ad;
            if (ad != null) {
                PublisherAdView adView = ad.getAdView();
                // Removes the view only if this holder still owns it, so a view already moved into
                // another holder by an attach stays there.
                if (adView.getParent() == holder.itemView) {
                    try {
                        ((ViewGroup) adView.getParent()).removeView(adView);
                    } catch (Exception e) {
                        // Ignore errors
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // Banner placeholders count as items too.
        return articles.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the entry itself, so banners can sit at whatever positions the list
        // gives them.
        return articles.get(position).isAdBanner() ? ViewType.TYPE_AD_BANNER : ViewType.TYPE_ARTICLE;
    }

    void articlesUpdated(List<Article> newArticles) {
        // Replaces rather than merges; the full redraw rebinds every visible row, banner slots
        // included.
        this.articles = new ArrayList<Article>(newArticles);

        notifyDataSetChanged();
    }

    /**
     * ad is assigned in onBindViewHolder and read by the attach, detach and first-load paths.
     */
    private class AdBannerViewHolder extends ViewHolder {

        public AdManager.Ad ad;

        AdBannerViewHolder(View itemView) {
            super(itemView);
            // Gives the empty container a non-zero minimum height before any ad view is added.
            itemView.setMinimumHeight(1);
        }
    }

    /**
     * Holds the row's image and text views, looked up once per inflated row.
     */
    private class LeftAlignedViewHolder extends ViewHolder {
        ImageView imageView;
        TextView title, subtitle, teaser;

        LeftAlignedViewHolder(View v) {
            super(v);
            imageView = (ImageView) v.findViewById(R.id.ressortImageView);
            title = (TextView) v.findViewById(R.id.ressort_title);
            subtitle = (TextView) v.findViewById(R.id.ressort_subtitle);
            teaser = (TextView) v.findViewById(R.id.ressort_teaser);
        }
    }

    private class RightAlignedViewHolder extends ViewHolder {

        RightAlignedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
