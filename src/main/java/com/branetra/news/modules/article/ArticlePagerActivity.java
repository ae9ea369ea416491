/*
 * Starts the article pager screen and hosts one ArticlePagerFragment inside the base
 * single-fragment activity. Callers either use the static openArticle(Context, Article, boolean)
 * for a known article, or chain IntentBuilder methods from openArticle() and finish with
 * now(Context), which packs the choices into intent extras. The activity itself reads back only
 * the push flag and the action bar title; the other extras are not read here. Both paths add
 * FLAG_ACTIVITY_NEW_TASK, so the caller's context does not have to be an activity.
 */
package com.branetra.news.modules.article;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.debug.ViewServer;
import com.branetra.news.utils.log.Log;

public class ArticlePagerActivity extends SingleFragmentActionBarActivity {

    /**
     * The builder's constructor is private, so outside this class this is the only way to get one.
     */
    public static IntentBuilder openArticle() {
        return new IntentBuilder();
    }

    @Override
    public Fragment createFragment() {
        // The push flag is handed to the fragment, where it decides whether the title shows the
        // article's location name.
        ArticlePagerFragment fragment = (ArticlePagerFragment) ArticlePagerFragment.newFragment();
        fragment.setIsPush(getIntent().getBooleanExtra("EXTRA_IS_PUSH", false));
        return fragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and removed again in onDestroy, so the window stays registered for the
        // whole life of the activity.
        ViewServer.get(this).addWindow(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The bar is used without a null check, so the activity's theme must provide a support
        // action bar.
        ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        Intent intent = getIntent();
        // openArticle(Context, Article, boolean) always sets this extra, while now() sets it only
        // for a non-empty title. Without it the app name is shown, and the fragment later replaces
        // exactly that name with the article's ressort name.
        if (intent.hasExtra("EXTRA_ACTIONBAR_TITLE")) {
            bar.setTitle(intent.getStringExtra("EXTRA_ACTIONBAR_TITLE"));
        } else {
            bar.setTitle(getString(R.string.app_name));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        ViewServer.get(this).removeWindow(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity here and still passes the item on to the super class.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The Article goes into the intent as an extra, and its first ressort name becomes the title.
     * The article must not be null, because getFirstRessortName is called on it.
     */
    public static void openArticle(Context context, Article article, boolean isPush) {
        Intent intent = new Intent(context, ArticlePagerActivity.class);
        intent.putExtra("EXTRA_ARTICLE", article);
        intent.putExtra("EXTRA_ACTIONBAR_TITLE", article.getFirstRessortName());
        intent.putExtra("EXTRA_IS_PUSH", isPush);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ////////////////////////////////////////////////////////////////
    // BUILDER ////////////////////////////////////////////////////////
    // ////////////////////////////////////////////////////////////////

    public static class IntentBuilder {

        private static final String TAG = "IntentBuilder";

        /**
         * Used only when neither an article path nor a Ressort object was given.
         */
        private String ressortPath;
        /**
         * When set, it takes precedence over ressortPath and can also supply the action bar title
         * in now().
         */
        public Ressort ressort;

        private String articlePath;
        private String articleNodeId;

        /**
         * When true, now() records a tracking view before it starts the activity.
         */
        private boolean succeedRecommendation;
        private boolean forceUpdate;

        /**
         * Stays 0 when atPosition is never called.
         */
        private int index;

        private String title;

        private IntentBuilder() {
            // left empty
        }

        public IntentBuilder fromRessort(String ressortPath) {
            this.ressortPath = ressortPath;
            return this;
        }

        public IntentBuilder fromRessort(Ressort ressort) {
            this.ressort = ressort;
            return this;
        }

        public IntentBuilder withNodeId(String articleNodeId) {
            this.articleNodeId = articleNodeId;
            return this;
        }

        public IntentBuilder withPath(String articlePath) {
            this.articlePath = articlePath;
            return this;
        }

        public IntentBuilder atPosition(int index) {
            this.index = index;
            return this;
        }

        public IntentBuilder asForceUpdate() {
            this.forceUpdate = true;
            return this;
        }

        public IntentBuilder asForceUpdate(boolean forceUpdate) {
            this.forceUpdate = forceUpdate;
            return this;
        }

        public IntentBuilder withActionBarTitle(String title) {
            this.title = title;
            return this;
        }

        public IntentBuilder succeedRecommendation() {
            this.succeedRecommendation = true;
            return this;
        }

        public IntentBuilder succeedRecommendation(boolean value) {
            this.succeedRecommendation = value;
            return this;
        }

        /**
         * The source of the pager is picked in a fixed order: article path, then Ressort object,
         * then ressort path. When none is given, now() logs an error and returns without starting
         * anything.
         */
        public void now(Context context) {
            Intent intent = new Intent(context, ArticlePagerActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.putExtra("EXTRA_POSITION", index);
            intent.putExtra("EXTRA_FORCE_DOWNLOAD", forceUpdate);

            if (!TextUtils.isEmpty(articlePath)) {
                intent.putExtra("EXTRA_ARTICLE_URL", articlePath);
            } else if (this.ressort != null) {
                intent.putExtra("EXTRA_RESSORT", ressort);
            } else if (!TextUtils.isEmpty(ressortPath)) {
                intent.putExtra("EXTRA_RESSORT_PATH", ressortPath);
            } else {
                Log.e(TAG, "Both ressortPath and ressort cannot be null!");
                return;
            }

            // The node id is sent only when a ressort was given. For example,
            // withPath(url).withNodeId("n") writes the position again and drops "n".
            if (TextUtils.isEmpty(articleNodeId) || (ressort == null && TextUtils.isEmpty(ressortPath))) {
                intent.putExtra("EXTRA_POSITION", index);
            } else {
                intent.putExtra("EXTRA_ARTICLE_NODE_ID", articleNodeId);
            }

            // A title extra is written only when a non-empty title was passed. The Ressort's plain
            // title, if it has one, replaces the passed title.
            if (!TextUtils.isEmpty(title)) {
                if (ressort != null && !TextUtils.isEmpty(ressort.getPlainRessortTitle())) {
                    intent.putExtra("EXTRA_ACTIONBAR_TITLE", ressort.getPlainRessortTitle());
                } else {
                    intent.putExtra("EXTRA_ACTIONBAR_TITLE", title);
                }
            }

            if (succeedRecommendation) {
                TrackingUtils.getTracker(context).trackView(R.string.tracking_view_plista);
            }

            // On every call that gets this far, the pager state held by the application is
            // re-initialised and seeded with the ressort paths that the flip fragment's state has
            // loaded.
            CustomApplication app = CustomApplication.getInstance();
            app.initStateInArticlePagerFragment();
            app.getStateInArticlePagerFragment().addAllPathsOfLoadedRessort(
                    app.getStateInRessortFlipFragment().getPathsOfLoadedRessorts());
            context.startActivity(intent);
        }

    }

}
