/*
 * Shows one gallery image filling its page with center crop, loaded by ImageLab from the URL the
 * Image gives for the activity. newInstance puts the gallery and the index in the arguments, and
 * onCreate reads them before onCreateView uses them. A tap opens FullscreenGalleryActivity at the
 * same index. A touch listener on the same root follows each gesture: once the gesture turns
 * mostly horizontal it posts OnSwipeToNextImageEvent(true), and on lift or cancel it posts false.
 * Each true is therefore matched by exactly one false.
 */
package com.branetra.news.modules.article.media.gallery;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.modules.article.events.OnSwipeToNextImageEvent;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.utils.image.ImageLab;

import de.greenrobot.event.EventBus;

/**
 * One image of an article's gallery pager (ImagePagerFragment). A tap opens the gallery full
 * screen at this image. A horizontal swipe on it posts OnSwipeToNextImageEvent, so the article
 * pager leaves the gesture to the gallery until the finger is lifted.
 */
public class GalleryItemFragment extends BaseFragment {

    private static final String TAG = "GalleryItemFragment";

    private static final String ARG_GALLERY = "ARG_GALLERY";
    private static final String ARG_POSITION = "ARG_POSITION";

    private Gallery mGallery;
    /**
     * Index into mGallery's images; the full screen gallery also starts at this index.
     */
    private int mPosition;

    /**
     * @param id       the article's position in the article pager (not needed by the item)
     * @param gallery  the gallery shown by the pager
     * @param position the index of the image in the gallery
     */
    public static Fragment newInstance(int id, Gallery gallery, int position) {
        Fragment fragment = new GalleryItemFragment();
        Bundle args = new Bundle();
        // Kept in the arguments, so the gallery is still there when the fragment is recreated from
        // them.
        args.putParcelable(ARG_GALLERY, gallery);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGallery = getArguments().getParcelable(ARG_GALLERY);
        mPosition = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout root = new FrameLayout(inflater.getContext());
        ImageView imageView = new ImageView(inflater.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        root.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // With no gallery, or an index past the last image, the ImageView stays blank instead of
        // throwing.
        Image image = mGallery != null && mPosition < mGallery.getImages().size()
                ? mGallery.getImages().get(mPosition) : null;
        String url = image != null ? image.getImageUrl(getActivity()) : null;
        // No load is started for a null or empty URL.
        if (!TextUtils.isEmpty(url)) {
            ImageLab.getInstance(getActivity()).load(url).into(imageView);
        }

        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                // getActivity is null once the fragment is detached; a tap then does nothing.
                if (activity != null && mGallery != null) {
                    FullscreenGalleryActivity.openGallery(activity, mGallery, mPosition);
                }
            }
        });

        // Touch slop in pixels for this display.
        final int touchSlop = ViewConfiguration.get(inflater.getContext()).getScaledTouchSlop();
        // The click listener makes the root clickable, so its own touch handling claims the
        // gesture even though this listener returns false, and the listener goes on seeing the
        // moves.
        root.setOnTouchListener(new View.OnTouchListener() {
            // State for one gesture, reset on each ACTION_DOWN; each page's view has its own
            // listener, so pages do not share it.
            private float mDownX;
            private float mDownY;
            private boolean mSwiping;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mDownX = event.getX();
                        mDownY = event.getY();
                        mSwiping = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float dx = Math.abs(event.getX() - mDownX);
                        float dy = Math.abs(event.getY() - mDownY);
                        // Reported below the pagers' own slop, before the article pager takes the
                        // gesture.
                        if (!mSwiping && dx > dy && dx > touchSlop / 2f) {
                            mSwiping = true;
                            EventBus.getDefault().post(new OnSwipeToNextImageEvent(true));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Only a gesture that posted true posts false, so taps send no event.
                        if (mSwiping) {
                            mSwiping = false;
                            EventBus.getDefault().post(new OnSwipeToNextImageEvent(false));
                        }
                        break;
                    default:
                        break;
                }
                // The click listener and the pagers still get the event.
                return false;
            }
        });

        return root;
    }

    @Override
    protected String getName() {
        return TAG;
    }
}
