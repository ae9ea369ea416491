/*
 * Displays recommendations for one article in a list sized to its exact content height, and
 * reports that height and the list to a Callback. Recommendations come either prefetched through
 * the arguments or, when none are given, from PlistaRestClient on a background AsyncTask whose
 * result goes through onRecommendationsLoaded into setupAdapter. When the fetched count matches
 * plistaArticleCount, advertisements are interleaved among the articles. The list is kept in saved
 * state so a recreated fragment rebuilds it without fetching again, and item clicks open either an
 * in-app article or the recommendation's URL.
 */
package com.branetra.news.modules.article.plista;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;

import com.branetra.news.R;
import com.branetra.news.model.PlistaRecommendation;
import com.branetra.news.utils.cache.ArticleFetcherTask;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows Plista recommendations and advertisements for an article
 */
public class PlistaFragment extends ListFragment {

    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_RECOMMENDATIONS = "ARG_RECOMMENDATIONS";
    private static final String STATE_ARTICLE_NODE_ID = "STATE_ARTICLE_NODE_ID";

    private View mFullView;

    private String mArticleNodeId;
    private int mPosition;
    private PlistaAdapter mAdapter;
    private ArrayList<PlistaRecommendation> mRecommendations;

    /**
     * Set by the host through setCallback; it may be null, and every use checks for that.
     */
    private Callback mCallback;

    public interface Callback {
        void onFinish(int listHeight,
                      List<PlistaRecommendation> recommendations);
        void onError(Exception e);
    }

    public static Fragment newInstance(String articleNodeId, int position,
                                       ArrayList<PlistaRecommendation> recommendations) {
        Fragment fragment = new PlistaFragment();

        Bundle args = new Bundle();
        // The node id is stored under STATE_ARTICLE_NODE_ID, the same key onCreate reads from both
        // the arguments and the saved state.
        args.putString(STATE_ARTICLE_NODE_ID, articleNodeId);
        args.putInt(ARG_POSITION, position);
        args.putParcelableArrayList(ARG_RECOMMENDATIONS, recommendations);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the list is copied into a fresh ArrayList, so changes to
        // mRecommendations do not reach the caller's list; after recreation the saved list is used
        // as is. The position always comes from the arguments.
        if (savedInstanceState == null) {
            mArticleNodeId = getArguments().getString(STATE_ARTICLE_NODE_ID);
            ArrayList<PlistaRecommendation> recommendations =
                    getArguments().getParcelableArrayList(ARG_RECOMMENDATIONS);
            if (recommendations != null) {
                mRecommendations = new ArrayList<>();
                mRecommendations.addAll(recommendations);
            }
        } else {
            mArticleNodeId = savedInstanceState.getString(STATE_ARTICLE_NODE_ID);
            mRecommendations = savedInstanceState.getParcelableArrayList(
                    ARG_RECOMMENDATIONS);
        }
        mPosition = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mFullView = inflater.inflate(
                R.layout.fragment_plista, container, false);
        return mFullView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs first so prefetched or restored recommendations show at once; with none it hides
        // the view and reports height 0 until a download arrives.
        setupAdapter();

        // Check whether there are prefetched recommendations
        // if not then download them
        if (mRecommendations == null || mRecommendations.isEmpty()) {
            final boolean isNewPlista = getResources().getBoolean(
                    R.bool.new_plista);
            final PlistaRestClient.Plista client = PlistaRestClient.getInstance(
                    getActivity().getApplicationContext());
            // The request runs in the background, as a device refuses network access on the UI
            // thread; the list is set up back on the UI thread.
            new AsyncTask<Void, Void, List<PlistaRecommendation>>() {
                // Exception thrown by the client in doInBackground, read in onPostExecute on the
                // UI thread; a non-null value skips the list update.
                private Exception mError;

                @Override
                protected List<PlistaRecommendation> doInBackground(Void... params) {
                    try {
                        if (isNewPlista) {
                            return client.listRecommendationsNewPlista(mArticleNodeId);
                        }
                        return client.listRecommendations(mArticleNodeId);
                    } catch (Exception e) {
                        mError = e;
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(List<PlistaRecommendation> loadedRecommendations) {
                    if (mError != null) {
                        if (mCallback != null)
                            mCallback.onError(mError);
                        return;
                    }
                    onRecommendationsLoaded(loadedRecommendations);
                }
            }.execute();
        }
    }

    /**
     * A null result, as from a response with no body, leaves the earlier setupAdapter state in
     * place, while an empty list hides the view again. Sorting runs only when the item count
     * equals plistaArticleCount exactly, so a shorter result keeps the order it arrived in. A
     * non-numeric plistaArticleCount or any other failure here is caught and only logged.
     */
    private void onRecommendationsLoaded(List<PlistaRecommendation> loadedRecommendations) {
        // no recommendations fetched
        if (loadedRecommendations == null) return;

        // add article and advertisement elements to the same list
        mRecommendations = new ArrayList<>();
        try {
            mRecommendations.addAll(loadedRecommendations);

            int countPlista = Integer.parseInt(
                    getResources().getString(R.string.plistaArticleCount));
            if (mRecommendations.size() == countPlista) {
                mRecommendations = sortRecommendations();
            }

            setupAdapter();
        } catch (Exception e) {
            Log.e("PlistaFragment", e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_ARTICLE_NODE_ID, mArticleNodeId);
        outState.putInt(ARG_POSITION, mPosition);
        outState.putParcelableArrayList(ARG_RECOMMENDATIONS, mRecommendations);
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the ListView's layout params with full width and the given height in pixels, built
     * as TableRow params.
     */
    public void updateListHeight(int height) {
        getListView().setLayoutParams(
                new TableRow.LayoutParams(
                        TableRow.LayoutParams.MATCH_PARENT,
                        height));
    }

    @Override
    public void onListItemClick(ListView l, View v,
                                int position, long id) {
        // Articles open inside the app through ArticleFetcherTask; anything else is handed to
        // whichever app handles a VIEW intent for its URL.
        PlistaRecommendation recommendation = (PlistaRecommendation)
                getListAdapter().getItem(position);
        if (recommendation.isArticle()) {
            openArticle(recommendation);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(recommendation.getUrl()));
            startActivity(intent);
        }
    }

    private void openArticle(PlistaRecommendation recommendation) {
        ArticleFetcherTask.openArticle(getActivity(),
                recommendation.getNodeId(), false);
    }

    /**
     * Called both from onViewCreated and after a download, so it returns early once the fragment
     * has no Activity, for instance when the task finishes after detach.
     */
    private void setupAdapter() {
        if (getActivity() == null) return;

        int listHeight = 0;

        if (mRecommendations == null || mRecommendations.isEmpty()) {
            setListAdapter(null);
            mFullView.setVisibility(View.GONE);
        } else {
            mFullView.setVisibility(View.VISIBLE);
            mAdapter = new PlistaAdapter(this, mRecommendations);
            setListAdapter(mAdapter);
            float size = mRecommendations.size();
            // getDimension yields pixels, summed as floats and then truncated; e.g. 3 items with
            // 80px height and 1px padding plus 2px of lines give 3*80 + 3*1 + 2 = 245.
            listHeight = (int) ( // count elements * one element's height
                    (size * getResources().getDimension(
                            R.dimen.article_list_item_height) +
                            // + count * divider's height
                            (size * getResources().getDimension(
                                    R.dimen.article_list_item_padding)) +
                            // + all lines height
                            getResources().getDimension(
                                    R.dimen.article_list_all_lines_height))
            );
            updateListHeight(listHeight);
        }

        // The callback also fires when nothing is shown, with height 0 and a null or empty list.
        if (mCallback != null) {
            mCallback.onFinish(listHeight, mRecommendations);
        }
    }

    // insert advertisements between the articles, at index 1 and then every fourth position
    private ArrayList<PlistaRecommendation> sortRecommendations() {
        // Items that are articles go to one list and items of type "pet" to the other; items
        // matching neither are dropped.
        final ArrayList<PlistaRecommendation> articles = new ArrayList<>();
        final List<PlistaRecommendation> advertisements = new ArrayList<>();

        for (PlistaRecommendation r : mRecommendations) {
            if (r.isArticle()) {
                articles.add(r);
            }
            if ("pet".equals(r.getType())) {
                advertisements.add(r);
            }
        }

        final int advertisementsSize = advertisements.size();
        final int plistaAdCount = Integer.parseInt(
                getResources().getString(R.string.plistaAdCount));

        // Advertisements go to indices 1, 5, 9 and so on, up to plistaAdCount of them; past the
        // end of the list, e.g. with 2 articles and 2 ads, they are appended.
        int pos = 1;
        // Each insert shifts later articles right, so 6 articles and 2 ads give A, ad, A, A, A,
        // ad, A, A: three articles between ads. The loop also stops at plistaAdCount, and Math.min
        // keeps the index within add's bounds.
        for (int i = 0; i < advertisementsSize && i < plistaAdCount; i++, pos += 4) {
            articles.add(Math.min(pos, articles.size()), advertisements.get(i));
        }

        return articles;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
