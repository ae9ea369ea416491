/*
 * Shows galleries and videos together in one sorted list and reports taps to a callback.
 * setCallback fills the list and the height. onCreate hands that same list object to the adapter,
 * so a later setCallback becomes visible through notifyDataSetChanged. The stored height is
 * applied once the view exists and can be changed later through updateListHeight.
 */
package com.branetra.news.modules.article.media.list;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableRow;

import com.branetra.news.R;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.MediaItem;
import com.branetra.news.model.MediaItemComparator;
import com.branetra.news.model.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaListFragment extends ListFragment {

    /**
     * Supplies the items and the list height, and receives the item that was tapped.
     */
    public interface MediaItemCallback {
        int getHeight();

        void onSelected(MediaItem mediaItem);

        List<Video> getVideos();

        List<Gallery> getGalleries();
    }

    private final ArrayList<MediaItem> mSortedMediaItems = new ArrayList<>();
    private MediaItemCallback mCallback;
    private int mHeight;

    public static Fragment newInstance() {
        return new MediaListFragment();
    }

    public void setCallback(MediaItemCallback callback) {
        this.mCallback = callback;

        // The list is rebuilt from scratch, so repeated calls do not duplicate items. Galleries
        // are added before videos, but the comparator decides the final order.
        mSortedMediaItems.clear();
        mSortedMediaItems.addAll(callback.getGalleries());
        mSortedMediaItems.addAll(callback.getVideos());
        Collections.sort(mSortedMediaItems, new MediaItemComparator());

        mHeight = callback.getHeight();
        // Before onCreate there is no adapter yet, so nothing is notified. The adapter built later
        // wraps this same list and shows it.
        ListAdapter listAdapter = getListAdapter();
        if (listAdapter instanceof MediaItemAdapter) {
            ((MediaItemAdapter) listAdapter).notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setListAdapter(new MediaItemAdapter(mSortedMediaItems, getActivity()));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateListHeight(mHeight);
    }

    public void updateListHeight(int height) {
        // TableRow parameters are used with the parent's full width and the given height in
        // pixels.
        getListView().setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                height));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps that arrive before a callback is set are ignored.
        if (mCallback == null) return;
        MediaItem mediaItem = (MediaItem) getListAdapter().getItem(position);
        mCallback.onSelected(mediaItem);
    }

}
