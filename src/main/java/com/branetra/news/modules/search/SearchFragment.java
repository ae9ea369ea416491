/*
 * Shows a search bar as a list header above article search results, runs the query off the main
 * thread, and opens a tapped result in the article pager once the Authenticator allows it. A query
 * comes from the fragment arguments or from the search bar's done action. SearchTask fetches a
 * Ressort, stores it in mResults and rebuilds the list through setupAdapter. mQuery and mResults
 * survive recreation through the saved state. A tapped position waits in openArticlePosition so
 * that onResume can repeat the access check, until an allowed check or a denial in onResume clears
 * it.
 */
package com.branetra.news.modules.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branetra.auth.Authenticator;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.BaseClearableEditText;
import com.branetra.news.basic.ClearableEditText;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.topics.MyTopicsActivity;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsNC2RESTClient;

public class SearchFragment extends ListFragment {
    /**
     * The query key is used both in the arguments and in the saved state, while ARG_DO_SEARCH is
     * read only from the arguments.
     */
    private static final String ARG_DO_SEARCH = "ARG_DO_SEARCH";
    private static final String TAG = "SearchFragment";
    private static final String ARG_QUERY = "ARG_QUERY";
    private static final String ARG_RESULTS = "ARG_RESULTS";
    private SearchAdapter mAdapter;
    private String mQuery;
    private ListView mListView;
    private LinearLayout mLoadingView;
    private Ressort mResults;
    private boolean mDoSearch;
    private TextView mSearchResultMessage;
    private ClearableEditText mSearch;
    private Context mApplicationContext;
    /**
     * Holds the header-shifted list position of a tapped result whose access check is pending, or
     * null when none is pending. The article index is this value minus one.
     */
    private Integer openArticlePosition = null;

    /**
     * Starts with an empty query and no automatic search, so only the search bar starts a query.
     */
    public static Fragment newInstance() {
        Fragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, "");
        args.putBoolean(ARG_DO_SEARCH, false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With doSearch true, onViewCreated runs the query as soon as the view exists.
     */
    public static Fragment newInstance(String query, boolean doSearch) {
        Fragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_QUERY, query);
        args.putBoolean(ARG_DO_SEARCH, doSearch);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the arguments apply. On recreation the saved query and results are
        // used instead, and mDoSearch stays false, so restored results are shown without repeating
        // the network search.
        if (savedInstanceState == null) {
            mQuery = getArguments().getString(ARG_QUERY);
            mDoSearch = getArguments().getBoolean(ARG_DO_SEARCH);
            setListAdapter(null);
        } else {
            mQuery = savedInstanceState.getString(ARG_QUERY);
            mResults = savedInstanceState.getParcelable(ARG_RESULTS);
        }

        mApplicationContext = getActivity().getApplicationContext();

        // The search screen view is tracked on every creation, including recreation.
        TrackingUtils.getTracker(getActivity()).trackView(R.string.menuItemSearch);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_QUERY, mQuery);
        outState.putParcelable(ARG_RESULTS, mResults);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);

        View innerHeader = inflater.inflate(R.layout.fragment_search_header,
                container, false);
        // Header views inside a ListView need AbsListView.LayoutParams. The header takes list
        // position 0, which shifts every article position by one.
        innerHeader.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mSearch = (ClearableEditText) innerHeader
                .findViewById(R.id.search_bar_text);
        mListView = (ListView) v.findViewById(android.R.id.list);
        mListView.addHeaderView(innerHeader);
        mLoadingView = (LinearLayout) v.findViewById(R.id.progress);
        // A prefilled query is shown without focus and with the clear button hidden.
        if (!TextUtils.isEmpty(mQuery)) {
            mSearch.setText(mQuery);
            mSearch.clearFocus();
            mSearch.setClearButtonVisible(false);
        }

        mSearch.setOnActionListener(new BaseClearableEditText.OnActionListener() {
            @Override
            public void done() {
                // Empty text is ignored; any other text starts a new SearchTask whose results
                // replace the current ones.
                mQuery = String.valueOf(mSearch.getText());
                if (TextUtils.isEmpty(mQuery))
                    return;
                new SearchTask().execute(mQuery);
            }

            @Override
            public void canceled(boolean empty) {
                // A cancel reported with empty false finishes the host activity, while an empty
                // cancel leaves the screen open. The null check covers a fragment that is already
                // detached.
                if (!empty && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        ImageView image = (ImageView) v.findViewById(R.id.addTopicIcon);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hands the current search text to MyTopicsActivity as the topic to add.
                Intent i = new Intent(getActivity(), MyTopicsActivity.class);
                i.putExtra("EXTRA_ADD_TOPIC",
                        String.valueOf(mSearch.getText()));
                startActivity(i);
            }
        });
        mSearchResultMessage = (TextView) innerHeader
                .findViewById(R.id.resultText);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows restored results, or clears the list; a requested search then replaces them.
        setupAdapter();
        if (mDoSearch)
            new SearchTask().execute(mQuery);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending position means an earlier tap was not yet allowed. The check is repeated on
        // each resume, using the callback variant that does not open the offer page.
        if (openArticlePosition != null) {
            Authenticator.OnAuthenticationFinishedDoNotOpenOfferPage authenticationFinished = new Authenticator.OnAuthenticationFinishedDoNotOpenOfferPage() {

                @Override
                public void onAllowed(Context applicationContext) {
                    Intent intent = new Intent(mApplicationContext,
                            ArticlePagerActivity.class);
                    // The pager is started from the application context, and Android requires
                    // FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-activity
                    // context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("EXTRA_RESSORT",
                            mResults);
                    intent.putExtra("EXTRA_POSITION",
                            openArticlePosition - 1);
                    intent.putExtra(
                            "EXTRA_ACTIONBAR_TITLE",
                            mQuery);
                    mApplicationContext.startActivity(intent);
                    // Cleared after the pager starts, so a later resume does not open it again.
                    openArticlePosition = null;
                }

                @Override
                public void onNotAllowed() {
                    openArticlePosition = null;
                }
            };

            // For example, a pending position 3 looks up the article at index 2 of mResults.
            Article article = mResults.getArticles().get(openArticlePosition - 1);
            Log.d(TAG, "Artikel: " + article.getTitle());

            Authenticator.getInstance(getActivity()).checkSection(
                    -1,
                    authenticationFinished,
                    article.getArticleNodeId(),
                    null,
                    article.getPaywallProperty());

        }
    }

    @Override
    public void onListItemClick(final ListView l, View v, final int position,
                                long id) {
        super.onListItemClick(l, v, position, id);
        // position 0 is the search header, articles start at 1
        if (position < 1)
            return;
        // Stored before the check so that onResume can repeat it if the authorization flow leaves
        // this screen and returns.
        openArticlePosition = position;

        Authenticator.OnAuthenticationFinished authenticationFinished = new Authenticator.OnAuthenticationFinished() {

            // openArticlePosition stays set here, so the next onResume repeats the check with the
            // variant that does not open the offer page.
            @Override
            public void onNotAllowed() {
            }

            @Override
            public void onAllowed(Context applicationContext) {
                openArticlePosition = null;
                Intent intent = new Intent(mApplicationContext,
                        ArticlePagerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXTRA_RESSORT", mResults);
                // For example, tapping the third list row, at position 3, opens the pager at
                // article index 2.
                intent.putExtra("EXTRA_POSITION",
                        position - 1);
                intent.putExtra("EXTRA_ACTIONBAR_TITLE",
                        mQuery);
                mApplicationContext.startActivity(intent);
            }
        };

        Article article = mResults.getArticles().get(position - 1);
        Log.d(TAG, "Artikel: " + article.getTitle());
        Authenticator.getInstance(getActivity()).checkSection(
                -1,
                authenticationFinished,
                article.getArticleNodeId(),
                null,
                article.getPaywallProperty());
    }

    private void setupAdapter() {
        // Task callbacks can arrive after the fragment is detached, and the adapter needs the
        // activity as its context.
        if (getActivity() == null)
            return;

        // Without results the list shows only the header.
        if (mResults == null) {
            setListAdapter(null);
        } else {
            mAdapter = new SearchAdapter(this, mResults.getArticles());
            setListAdapter(mAdapter);
        }
    }

    /**
     * Runs one query. onPreExecute shows the spinner and hides the list and the message.
     * doInBackground calls the REST client's search. onPostExecute restores visibility, stores the
     * outcome and rebuilds the list.
     */
    private class SearchTask extends AsyncTask<String, Void, Ressort> {
        @Override
        protected void onPreExecute() {
            mLoadingView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
            mSearchResultMessage.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Ressort doInBackground(String... params) {
            Ressort ressortPage = null;
            try {
                NewsNC2RESTClient.News client = NewsNC2RESTClient.getInstance(getContext().getResources());
                // params[0] is the query. An exception leaves ressortPage null, which
                // onPostExecute treats like an empty result.
                ressortPage = client.search(params[0]).execute().body();
            } catch (Exception e) {
                Log.w(TAG, "Error while searching for" + params[0]);
                // The message depends on connectivity: offline gets its own text, otherwise a
                // generic search error. A fragment detached meanwhile shows none.
                DialogActionBarActivity activity = (DialogActionBarActivity) getActivity();
                if (activity != null) {
                    boolean onlineState = NetworkUtils.getInstance(activity).isOnline();
                    if (onlineState) {
                        activity.openAlertDialog(R.string.info, R.string.downloadFailed, R.string.message_search, R.string.empty);
                    } else {
                        activity.openAlertDialog(R.string.info, R.string.device_is_offline_complete);
                    }
                }
            }
            return ressortPage;
        }

        @Override
        protected void onPostExecute(Ressort result) {
            super.onPostExecute(result);
            mLoadingView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mSearchResultMessage.setVisibility(View.VISIBLE);
            mResults = result;
            // A click still pending from the earlier results no longer points into this list.
            openArticlePosition = null;
            // A null Ressort and an empty article list both produce the no-hits text.
            if (mResults == null || mResults.getArticles().isEmpty()) {
                // The query is HTML-encoded before it passes through Html.fromHtml, so markup
                // typed into the search bar is shown literally.
                mSearchResultMessage.setText(Html
                        .fromHtml("Keine Treffer zu &bdquo;" + TextUtils.htmlEncode(String.valueOf(mQuery))
                                + "&ldquo; gefunden"));
            } else {
                mSearchResultMessage.setText(Html
                        .fromHtml("Treffer zu &bdquo;" + TextUtils.htmlEncode(String.valueOf(mQuery)) + "&ldquo;"));
            }
            // Rebuilt after mResults changes so that the list shows the new articles, or only the
            // header when there are none.
            setupAdapter();
            if (getActivity() != null) {
                // The search is tracked together with its query, and tracking is skipped when the
                // fragment is detached.
                TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_search, mQuery);
            }
        }
    }

}
