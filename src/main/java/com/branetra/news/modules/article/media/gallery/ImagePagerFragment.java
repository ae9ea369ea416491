/*
 * Shows up to ten images of a gallery as swipeable pages under a dot indicator, built from a
 * Gallery and an id passed in the arguments. onCreate reads the arguments and builds the adapter,
 * and onCreateView then attaches that adapter to the pager and the pager to the indicator, so
 * onCreate must run first. While resumed, the fragment listens on the default EventBus. Each
 * OnSwipeToNextImageEvent is re-posted as an OnViewPagerEvent with the same flag, and the flag
 * also decides whether the pager's parents may take over touch gestures.
 */
package com.branetra.news.modules.article.media.gallery;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.Gallery;
import com.branetra.news.modules.article.events.OnSwipeToNextImageEvent;

import de.greenrobot.event.EventBus;

public class ImagePagerFragment extends BaseFragment {
    private static final String ARG_GALLERY = "ARG_GALLERY";
    private static final String TAG = "ImagePagerFragment";
    public static final String ARG_ID = "ARG_ID";

    private Gallery mNewData = null;
    private Gallery mGallery;
    private ImagePagerAdapter mAdapter;
    private int mId;
    private CirclePageIndicator mCirclePageIndicator;
    private ViewPager mPager;

    /**
     * The gallery goes in as a Parcelable and the id as an int, so the arguments can rebuild the
     * same fragment after the system recreates it.
     */
    public static Fragment newInstance(Gallery gallery, int id) {
        Fragment fragment = new ImagePagerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GALLERY, gallery);
        args.putInt(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGallery = getArguments().getParcelable(ARG_GALLERY);
        mId = getArguments().getInt(ARG_ID);
        // The child fragment manager nests the page fragments inside this fragment, so their
        // lifecycle follows this fragment rather than the activity.
        mAdapter = new ImagePagerAdapter(getChildFragmentManager(), mGallery);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gallery_pager, container, false);
        mPager = (ViewPager) view.findViewById(R.id.viewpagerImages);
        mPager.setAdapter(mAdapter);
        mCirclePageIndicator = (CirclePageIndicator) view.findViewById(R.id.circlesIndicator);
        mCirclePageIndicator.setViewPager(mPager);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with unregister in onPause, so onEvent only runs while the
        // fragment is in the foreground and no subscriber is registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }


    @Override
    protected String getName() {
        return TAG;
    }

    /**
     * Adds nothing beyond ViewPager's code and XML constructors, so it behaves exactly like a
     * ViewPager.
     */
    public static class CustomPager2 extends ViewPager {
        public CustomPager2(Context context) {
            super(context);
        }

        public CustomPager2(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }


    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        private final Gallery gallery;
        private final int itemCount;

        public ImagePagerAdapter(FragmentManager fm, Gallery gallery) {
            super(fm);
            this.gallery = gallery;
            // Caps the page count at ten: 25 images give 10 pages, 3 images give 3 pages, and an
            // empty list gives none.
            this.itemCount = Math.min(10, gallery.getImages().size());
        }

        @Override
        public Fragment getItem(int position) {
            // The state adapter calls this again whenever a page is recreated after being
            // destroyed off screen, so a fresh fragment is built for the position each time.
            return GalleryItemFragment.newInstance(mId, mGallery, position);
        }

        @Override
        public int getCount() {
            return this.itemCount;
        }
    }


    /**
     * When the flag is true, the pager asks its ancestors not to intercept touches, so horizontal
     * swipes stay in this image pager; when it is false, the parents may intercept again.
     */
    public void onEvent(OnSwipeToNextImageEvent event) {
        EventBus.getDefault().post(new OnViewPagerEvent(event.isDisableArticlePager()));
        mPager.requestDisallowInterceptTouchEvent(event.isDisableArticlePager());
    }
}
