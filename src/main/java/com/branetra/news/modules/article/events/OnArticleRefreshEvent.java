package com.branetra.news.modules.article.events;

import com.branetra.news.model.Article;

/**
 * Asks the article fragment at the given pager position to reload its article.
 */
public class OnArticleRefreshEvent {

    /**
     * The article to reload, handed along with the request.
     */
    private final Article article;
    /**
     * Selects the fragment that reloads, by its position in the article pager.
     */
    private final int position;
    private final boolean refreshedManually;

    /**
     * @param refreshedManually true for a refresh the user asked for, false for an automatic one
     *                          (e.g. after reconnecting)
     */
    public OnArticleRefreshEvent(Article article, int position, boolean refreshedManually) {
        this.article = article;
        this.position = position;
        this.refreshedManually = refreshedManually;
    }

    public Article getArticle() {
        return article;
    }

    public int getPosition() {
        return position;
    }

    public boolean didRefreshManually() {
        return refreshedManually;
    }
}
