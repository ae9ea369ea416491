package com.branetra.news.modules.search;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.providers.SearchNewsSuggestionsProvider;

/**
 * The searchable activity: the action bar's search hands it ACTION_SEARCH with the query, which
 * is kept as a recent query (SearchNewsSuggestionsProvider) and searched at once by
 * SearchFragment. Without a query the search screen opens empty.
 */
public class SearchActivity extends SingleFragmentActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(R.string.menuItemSearch);
    }

    @Override
    public Fragment createFragment() {
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            if (!TextUtils.isEmpty(query)) {
                new SearchRecentSuggestions(this, SearchNewsSuggestionsProvider.AUTHORITY,
                        SearchNewsSuggestionsProvider.MODE).saveRecentQuery(query, null);
                return SearchFragment.newInstance(query, true);
            }
        }
        return SearchFragment.newInstance();
    }
}
