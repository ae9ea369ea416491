package com.branetra.news.modules.ressort.flip;

import android.content.Context;

/**
 * Implemented by the ressort fragments that open articles: loadArticle opens the article at a list
 * position, setUpdatedArticleOpened marks that an updated article was opened from the list.
 */
public interface LoaderCallback {

    void loadArticle(int position, Context context, boolean forceUpdate);

    void setUpdatedArticleOpened();
}
