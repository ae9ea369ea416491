/*
 * Holds what one start-page tile shows and where a click leads: the ressort, its display title, an
 * article title, an image URL, an intent and, for the top teaser, breaking news. The tile's kind
 * is read from the ressort, so add-more, action, topic and ad banner tiles differ only in the
 * ressort they wrap. The fragment creates the items and sets image URL and intent afterwards.
 */
package com.branetra.news.modules.start.scroll;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branetra.news.model.BreakingNews;
import com.branetra.news.model.Ressort;

public class StartScrollGridItem {
    private String imageUrl;
    private String ressortTitle;
    private CharSequence articleTitle;
    private Intent intent;
    private boolean topTeaser = false;
    private BreakingNews breakingNews;
    private Ressort ressort;
    private int actionBackgroundId;

    /**
     * The ressort title comes from the search name for topics and the formatted ressort title
     * otherwise; the action background id is read only for action tiles and stays 0 for all
     * others.
     */
    public StartScrollGridItem(@NonNull Ressort ressort, @Nullable CharSequence articleTitle) {
        this.ressort = ressort;

        if (isTopic()) {
            this.ressortTitle = ressort.getFormattedSearchName();
        } else {
            this.ressortTitle = ressort.getFormatedRessortTitle();
        }

        this.articleTitle = articleTitle;

        if (isAction()) {
            this.actionBackgroundId = ressort.getActionBackgroundId();
        }
    }

    /**
     * The (String) null cast picks the first constructor, since a bare null would fit both the
     * CharSequence and BreakingNews parameters.
     */
    public StartScrollGridItem(@NonNull Ressort topRessort, @Nullable BreakingNews breakingNews) {
        this(topRessort, (String) null);
        topTeaser = true;
        this.breakingNews = breakingNews;
    }

    /**
     * The ad banner is a ressort whose path is the marker "__ad_banner__", and isAdBanner
     * recognises the tile by that path alone.
     */
    public static StartScrollGridItem adBannerItem() {
        Ressort adBannerTile = new Ressort(null, null, null, "__ad_banner__");
        return new StartScrollGridItem(adBannerTile, (String) null);
    }

    public boolean isAdBanner() {
        return "__ad_banner__".equals(ressort.getRessortPath());
    }

    public Ressort getRessort() {
        return ressort;
    }

    public boolean isAddMore() {
        return ressort.isAddMoreTile();
    }

    public boolean isAction() {
        return ressort.isActionTile();
    }

    public boolean isTopic() {
        return ressort.isTopic();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getRessortTitle() {
        return ressortTitle;
    }

    public CharSequence getArticleTitle() {
        return articleTitle;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public int getActionBackgroundId() {
        return actionBackgroundId;
    }

    public boolean isTopTeaser() {
        return topTeaser;
    }

    public BreakingNews getBreakingNews() {
        return breakingNews;
    }

    /**
     * Combines the fields with the usual multiplier 31; the ressort must not be null, and the hash
     * changes when the image URL or intent is set after construction.
     */
    @Override
    public int hashCode() {
        int result = ressort.hashCode();
        result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
        result = 31 * result + (ressortTitle != null ? ressortTitle.hashCode() : 0);
        result = 31 * result + (articleTitle != null ? articleTitle.hashCode() : 0);
        result = 31 * result + (intent != null ? intent.hashCode() : 0);
        result = 31 * result + actionBackgroundId;
        result = 31 * result + (topTeaser ? 1 : 0);
        result = 31 * result + (breakingNews != null ? breakingNews.hashCode() : 0);
        return result;
    }

}
