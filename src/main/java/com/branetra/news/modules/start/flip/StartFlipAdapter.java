package com.branetra.news.modules.start.flip;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branetra.news.CustomApplication;
import com.branetra.news.MainActivity;
import com.branetra.news.R;
import com.branetra.news.basic.views.DragContainer;
import com.branetra.news.basic.views.DragDropLayout;
import com.branetra.news.basic.views.TilesLayout;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartPage;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.ressort.flip.RessortActivity;
import com.branetra.news.modules.start.flip.topteaser.TopTeaserFragment;
import com.branetra.news.modules.webview.WebViewActivity;
import com.branetra.news.utils.DisplayUtils;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.plus.PlusContent;
import com.branetra.news.utils.text.Filter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pages of the flip start page for the FlipView: the first page may hold the top teasers (with
 * the breaking news) above its tiles, every page holds a grid of ressort, topic, action and
 * add-more tiles, two per row. A tap on a ressort or topic tile opens RessortActivity. A long
 * press starts the edit mode: tiles can be deleted, or dragged onto another tile to swap the two;
 * both are saved to the configuration (CategoriesSettings).
 */
public class StartFlipAdapter extends BaseAdapter {

    private static final String TAG = "StartFlipAdapter";

    /**
     * Called by the fragment when a dragged tile is dropped outside every tile.
     */
    DragContainer.DropMissListener dropMissListener;

    private final Fragment mFragment;
    private final List<StartPage> mPages;
    /**
     * The article shown on each tile: the first one whose title is not used yet by the top
     * teasers or an earlier tile, chosen once so that redrawn pages keep their articles.
     */
    private final Map<Ressort, Article> mTileArticles = new IdentityHashMap<>();

    private boolean mEditing = false;
    private Ressort mDraggedRessort;
    private View mDraggedTile;
    /**
     * Tile views of the page on screen; the FlipView shows one page at a time.
     */
    private final List<View> mTileViews = new ArrayList<>();
    private Fragment mTopTeaserFragment;

    public StartFlipAdapter(Fragment fragment, List<StartPage> pages, List<String> usedArticleTitles) {
        mFragment = fragment;
        mPages = pages;

        List<String> usedTitles = new ArrayList<>(usedArticleTitles);
        for (StartPage page : mPages) {
            for (Ressort tile : page.getTiles()) {
                Article chosen = null;
                List<Article> articles = tile.getArticles();
                for (Article article : articles) {
                    if (article == null) {
                        continue;
                    }
                    chosen = article;
                    if (!usedTitles.contains(article.getTitle())) {
                        break;
                    }
                }
                if (chosen != null) {
                    usedTitles.add(chosen.getTitle());
                    mTileArticles.put(tile, chosen);
                }
            }
        }

        dropMissListener = new DragContainer.DropMissListener() {
            @Override
            public void onDropMiss(View source) {
                endDrag();
            }
        };
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Object getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        StartPage page = mPages.get(position);
        mTileViews.clear();

        LinearLayout pageView = new LinearLayout(context);
        pageView.setOrientation(LinearLayout.VERTICAL);

        int rowCount = Math.max(1, DisplayUtils.getFlipRowCount(context));
        int tileRows = rowCount;
        if (page.hasTopTeasers()) {
            // The first page gives half of its tiles' room to the top teasers.
            tileRows = Math.max(1, (rowCount + 1) / 2);
            pageView.addView(createTopTeaserView(context, page), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, rowCount - tileRows));
        }

        TilesLayout tilesLayout = new TilesLayout(context);
        tilesLayout.setRowCount(tileRows);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (Ressort tile : page.getTiles()) {
            tilesLayout.addView(createTileView(inflater, tilesLayout, tile));
        }
        pageView.addView(tilesLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, tileRows));
        return pageView;
    }

    /**
     * A container for TopTeaserFragment, which is added while the container is on screen.
     */
    private View createTopTeaserView(Context context, final StartPage page) {
        final FrameLayout container = new FrameLayout(context);
        container.setId(View.generateViewId());
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (!mFragment.isAdded()) {
                    return;
                }
                FragmentManager fm = mFragment.getChildFragmentManager();
                if (mTopTeaserFragment != null) {
                    fm.beginTransaction().remove(mTopTeaserFragment).commitAllowingStateLoss();
                }
                mTopTeaserFragment = TopTeaserFragment.newInstance(page.getTopTeasers(), page.getBreakingNews());
                fm.beginTransaction().add(container.getId(), mTopTeaserFragment).commitAllowingStateLoss();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (mTopTeaserFragment != null && mFragment.isAdded()) {
                    mFragment.getChildFragmentManager().beginTransaction()
                            .remove(mTopTeaserFragment).commitAllowingStateLoss();
                    mTopTeaserFragment = null;
                }
            }
        });
        return container;
    }

    private View createTileView(LayoutInflater inflater, ViewGroup parent, final Ressort ressort) {
        final View tileView = inflater.inflate(R.layout.content_tile, parent, false);
        tileView.setTag(ressort);
        mTileViews.add(tileView);

        ImageView imageView = (ImageView) tileView.findViewById(R.id.tileImageView);
        TextView articleTitle = (TextView) tileView.findViewById(R.id.articleTitle);
        TextView ressortTitle = (TextView) tileView.findViewById(R.id.ressortTitle);
        View topicIcon = tileView.findViewById(R.id.topicIcon);
        View addMoreLayout = tileView.findViewById(R.id.addTopic);
        View actionLayout = tileView.findViewById(R.id.actionTile);
        View deleteView = tileView.findViewById(R.id.tileDeleteImg);

        tileView.findViewById(R.id.progress).setVisibility(View.GONE);
        deleteView.setVisibility(mEditing && !ressort.isAddMoreTile() ? View.VISIBLE : View.GONE);

        if (ressort.isAddMoreTile()) {
            addMoreLayout.setVisibility(View.VISIBLE);
            ressortTitle.setVisibility(View.GONE);
            articleTitle.setVisibility(View.GONE);
        } else if (ressort.isActionTile()) {
            actionLayout.setVisibility(View.VISIBLE);
            actionLayout.setBackgroundResource(ressort.getActionBackgroundId());
            ressortTitle.setText(ressort.getFormatedRessortTitle());
            articleTitle.setText(ressort.getActionSubtitle());
        } else {
            ressortTitle.setText(ressort.isTopic() ? ressort.getFormattedSearchName() : ressort.getFormatedRessortTitle());
            topicIcon.setVisibility(ressort.isTopic() ? View.VISIBLE : View.GONE);

            Article article = mTileArticles.get(ressort);
            if (article != null) {
                CharSequence title = Filter.filterString(article.getFormattedTitle());
                if (PlusContent.isPlus(article)) {
                    title = PlusContent.prepend(PlusContent.Icon.WHITE_SMALL, title);
                }
                articleTitle.setText(title, TextView.BufferType.SPANNABLE);
            }

            String imageUrl = ressort.getRessortImage();
            if (TextUtils.isEmpty(imageUrl) && article != null) {
                imageUrl = article.getImageURL();
            }
            if (TextUtils.isEmpty(imageUrl)) {
                imageView.setImageResource(R.drawable.fallback);
            } else {
                ImageLab.getInstance(inflater.getContext()).load(imageUrl).into(imageView);
            }
        }

        tileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a tap only leaves the edit mode.
                if (mEditing) {
                    exitEditMode();
                    return;
                }
                openTile(v.getContext(), ressort);
            }
        });

        if (!ressort.isAddMoreTile()) {
            tileView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setEditing(true);
                    if (mFragment instanceof StartFlipFragment) {
                        mDraggedRessort = ressort;
                        mDraggedTile = v;
                        v.setAlpha(0.3f);
                        ((StartFlipFragment) mFragment).startDrag(v);
                    }
                    return true;
                }
            });

            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mEditing) {
                        deleteTile(v.getContext(), ressort);
                    }
                }
            });
        }

        if (tileView instanceof DragDropLayout) {
            ((DragDropLayout) tileView).setDropListener(new DragDropLayout.DropListener() {
                @Override
                public void onDrop(View target) {
                    Ressort source = mDraggedRessort;
                    endDrag();
                    if (source != null && source != ressort && !ressort.isAddMoreTile()) {
                        swapTiles(target.getContext(), source, ressort);
                    }
                }
            });
        }
        return tileView;
    }

    /**
     * Opens what the tile stands for: the categories for the add-more tile, the action of an
     * action tile, else the ressort or topic in RessortActivity.
     */
    private void openTile(Context context, Ressort ressort) {
        Intent intent = null;
        if (ressort.isAddMoreTile()) {
            intent = new Intent(context, CategoriesActivity.class);
        } else if (ressort.isActionTile()) {
            switch (ressort.getActionFromActionTile()) {
                case 1:
                    intent = new Intent(context, WebViewActivity.class);
                    intent.putExtra("ARG_URL", ressort.getActionUrl());
                    break;
                case 2:
                    intent = ressort.getIntentToCast();
                    break;
                default:
                    break;
            }
        } else {
            intent = new Intent(context, RessortActivity.class);
            intent.putExtra(MainActivity.ARG_RESSORT, ressort);
            String title = ressort.isTopic() ? ressort.getSearchItem() : ressort.getRessortTitle();
            if (!TextUtils.isEmpty(title)) {
                intent.putExtra(MainActivity.ARG_ACTIONBAR_TITLE, title);
            }
            CustomApplication.getInstance().initStateInRessortFlipFragment();
        }
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Leaves the edit mode; returns false when it was not on.
     */
    public boolean exitEditMode() {
        if (!mEditing) {
            return false;
        }
        endDrag();
        setEditing(false);
        return true;
    }

    private void setEditing(boolean editing) {
        mEditing = editing;
        for (View tileView : mTileViews) {
            View deleteView = tileView.findViewById(R.id.tileDeleteImg);
            boolean addMore = ((Ressort) tileView.getTag()).isAddMoreTile();
            deleteView.setVisibility(editing && !addMore ? View.VISIBLE : View.GONE);
        }
    }

    private void endDrag() {
        if (mDraggedTile != null) {
            mDraggedTile.setAlpha(1f);
        }
        mDraggedTile = null;
        mDraggedRessort = null;
    }

    /**
     * Removes the tile from its page and switches its configuration entry off, so it stays away
     * after the next load.
     */
    private void deleteTile(Context context, Ressort ressort) {
        for (StartPage page : mPages) {
            page.getTiles().remove(ressort);
        }
        CategoriesSettings settings = CategoriesSettings.getInstance(context);
        List<Ressort> configuration = new ArrayList<>(settings.getConfiguration());
        int index = configuration.indexOf(ressort);
        if (index != -1) {
            configuration.get(index).setActive(false);
            settings.saveConfiguration(configuration);
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps two tiles and saves the new order: the configuration entries in tile order first, then
     * every entry without a tile.
     */
    private void swapTiles(Context context, Ressort first, Ressort second) {
        List<Ressort> firstTiles = null;
        List<Ressort> secondTiles = null;
        int firstIndex = -1;
        int secondIndex = -1;
        for (StartPage page : mPages) {
            List<Ressort> tiles = page.getTiles();
            for (int i = 0; i < tiles.size(); i++) {
                if (tiles.get(i) == first) {
                    firstTiles = tiles;
                    firstIndex = i;
                } else if (tiles.get(i) == second) {
                    secondTiles = tiles;
                    secondIndex = i;
                }
            }
        }
        if (firstTiles == null || secondTiles == null) {
            return;
        }
        firstTiles.set(firstIndex, second);
        secondTiles.set(secondIndex, first);

        CategoriesSettings settings = CategoriesSettings.getInstance(context);
        List<Ressort> configuration = settings.getConfiguration();
        List<Ressort> newConfiguration = new ArrayList<>();
        for (StartPage page : mPages) {
            for (Ressort tile : page.getTiles()) {
                int index = configuration.indexOf(tile);
                if (index != -1 && !newConfiguration.contains(configuration.get(index))) {
                    newConfiguration.add(configuration.get(index));
                }
            }
        }
        for (Ressort entry : configuration) {
            if (!newConfiguration.contains(entry)) {
                newConfiguration.add(entry);
            }
        }
        settings.saveConfiguration(newConfiguration);
        notifyDataSetChanged();
    }
}
