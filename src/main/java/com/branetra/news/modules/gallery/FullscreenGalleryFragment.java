/*
 * Shows a gallery as a swipeable pager of FullscreenGalleryItemFragment pages, with a loading
 * overlay until the images are ready. The gallery comes from the launching intent or saved state,
 * either as a Gallery object or as a file name fetched by GalleryFetcherTask. Both paths meet in
 * mOnGalleryLoaded, which stores the gallery and calls setupAdapter. setupAdapter does nothing
 * until both the activity and the pager exist, so it is also called from onViewCreated to cover a
 * gallery that arrived before the view did. The current page index is kept in mPosition and saved
 * across recreation.
 */
package com.branetra.news.modules.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.branetra.basic.DialogSimpleActivity;
import com.branetra.news.R;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.modules.article.CustomViewPager;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.cache.GalleryFetcherTask;

import java.util.ArrayList;
import java.util.List;

public class FullscreenGalleryFragment extends Fragment {

    public static final String ARG_GALLERY = "ARG_GALLERY";
    public static final String ARG_POSITION = "ARG_POSITION";
    public static final String ARG_FILE_NAME = "ARG_FILE_NAME";

    /**
     * Mutable and static, so it holds the headline of the gallery loaded most recently by any
     * instance.
     */
    public static String GALLERY_TITLE;
    private static final String TAG = FullscreenGalleryFragment.class.getSimpleName();

    private Gallery mGallery;
    private CustomViewPager mPager;
    private ImagePagerAdapter mAdapter;
    /**
     * Set from the intent or saved state and updated while paging. setupAdapter uses it to restore
     * the page.
     */
    private int mPosition;
    private View mLoadingView;
    private FrameLayout mLoadingLayout;
    private ImageViewPagerCallback mCallback;
    private GalleryFetcherTask mGalleryFetcherTask;


    public static FullscreenGalleryFragment newInstance() {
        return new FullscreenGalleryFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ImageViewPagerCallback, or this cast throws
        // ClassCastException.
        mCallback = (ImageViewPagerCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    public FullscreenGalleryFragment() {
    }

    public interface ImageViewPagerCallback {
        void onConfigurationChanged(int orientation);
    }

    GalleryFetcherTask.Callback mOnGalleryLoaded = new GalleryFetcherTask.Callback() {
        @Override
        public void oneFetched(Gallery gallery) {
            // A fetch may end after the fragment was detached (rotation or exit).
            if (getActivity() == null) return;
            // A null gallery means the fetch failed. The loading view then stays up behind the
            // alert.
            if (gallery == null) {
                ((DialogSimpleActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.downloadFailed,
                        R.string.message_gallery, R.string.empty);
            } else {
                mGallery = gallery;
                GALLERY_TITLE = mGallery.getHeadline();
                // When called synchronously from onCreate, mPager is still null and this returns
                // early. onViewCreated repeats the call later.
                setupAdapter();
            }
        }

        @Override
        public void allFetched(List<Gallery> galleries) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getActivity().getIntent();
        String fileName = i.getStringExtra(ARG_FILE_NAME);
        mGallery = i.getParcelableExtra(ARG_GALLERY);
        mPosition = i.getIntExtra(ARG_POSITION, 0);

        // Saved state takes priority over the intent extras. After a restore, fileName is null
        // whenever a gallery was saved, so no new fetch is started.
        if (savedInstanceState != null) {
            fileName = savedInstanceState.getString(ARG_FILE_NAME);
            mGallery = savedInstanceState.getParcelable(ARG_GALLERY);
            mPosition = savedInstanceState.getInt(ARG_POSITION);
        }

        if (mGallery != null) {
            // An already available gallery goes through the same callback as a fetched one, so
            // both cases share one path.
            mOnGalleryLoaded.oneFetched(mGallery);
        } else if (fileName != null) {
            mGalleryFetcherTask = new GalleryFetcherTask(getActivity(), mOnGalleryLoaded, false);
            // Runs asynchronously. Its result reaches oneFetched, which may come after the view
            // exists or after the fragment has been detached.
            mGalleryFetcherTask.execute(fileName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // For example, if the user had swiped to the fourth image, mPosition is 3 and the restored
        // pager reopens there.
        outState.putInt(ARG_POSITION, mPosition);
        if (mGallery != null) {
            outState.putParcelable(ARG_GALLERY, mGallery);
        } else if (getActivity() != null) {
            // gallery not loaded yet: keep the file name so loading can be restarted
            outState.putString(ARG_FILE_NAME, getActivity().getIntent().getStringExtra(ARG_FILE_NAME));
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.view_pager, viewGroup, false);

        // get progress view and add it to the fragment view
        mLoadingLayout = (FrameLayout) view.findViewById(R.id.loadingContainer);
        mLoadingView = inflater.inflate(R.layout.progress_container, null);
        mLoadingView.setBackgroundColor(getResources().getColor(android.R.color.white));

        mLoadingLayout.addView(mLoadingView);

        mPager = (CustomViewPager) view.findViewById(R.id.pager);

        mPager.setOffscreenPageLimit(1);
        // mAdapter is normally still null here. The real adapter is set in setupAdapter once the
        // gallery is known.
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            public void onPageScrollStateChanged(int state) {
            }

            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The position is recorded during scrolling rather than in onPageSelected. It is
                // the left-hand page reported by the scroll.
                mPosition = position;
            }

            public void onPageSelected(int position) {

            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupAdapter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The framework calls this on a configuration change only if the activity handles that
        // change itself. mCallback is null after onDetach.
        mCallback.onConfigurationChanged(newConfig.orientation);
    }

    private void setupAdapter() {
        // Guards both early call sites: the synchronous callback from onCreate, which runs before
        // the pager exists, and a fetch that finishes after detach.
        if (getActivity() == null || mPager == null) {
            return;
        }

        if (mGallery != null) {
            if (mGallery.getImages() == null) {
                // A gallery without an image list gets no pages, and the loading view is not
                // hidden.
                mPager.setAdapter(null);
            } else {
                TrackingUtils.getTracker(getActivity()).trackView(
                        R.string.tracking_view_gallery, mGallery.getHeadline());

                // A new adapter is built on every call, using the child fragment manager because
                // the pages are nested fragments.
                mAdapter = new ImagePagerAdapter(getChildFragmentManager(), mGallery.getImages());
                mPager.setAdapter(mAdapter);
                mPager.setCurrentItem(mPosition);

                hideLoadingView();
            }
        }
    }

    protected void hideLoadingView() {
        if (mLoadingView == null) {
            return;
        }

        // Fades the progress view out and sets it to GONE when the animation ends.
        mLoadingView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoadingView.setVisibility(View.GONE);
            }
        }).start();

        // The container is hidden at once, and the pager is made visible in the same step.
        mLoadingLayout.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
    }


    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * A private copy of the image list, so the adapter's count does not depend on the
         * gallery's own list.
         */
        ArrayList<Image> mItems;

        public ImagePagerAdapter(FragmentManager fm, List<Image> images) {
            super(fm);
            mPager.setCurrentItem(mPosition);
            mItems = new ArrayList<Image>();
            mItems.addAll(images);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // An out-of-range position falls back to the first image. The page number passed is
            // 1-based: position 2 of 5 images becomes page "3" of "5".
            return FullscreenGalleryItemFragment.newInstance(mItems.size() > position ? mItems.get(position) : mItems.get(0),
                    position + 1, mItems.size());
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }
    }
}
