/*
 * Records users' recent news search queries through the platform's recent-suggestions provider.
 */
package com.branetra.news.model.providers;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Our used content provider for search news suggestions
 */
public class SearchNewsSuggestionsProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = SearchNewsSuggestionsProvider.class.getName();
    /**
     * Stores only the query text typed, with no second description line.
     */
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchNewsSuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
