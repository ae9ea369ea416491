/*
 * Hosts the fullscreen image gallery as a single FullscreenGalleryFragment and serves as the
 * callback target for both that fragment and its per-image pages. Static openGallery methods start
 * it with either a parcelled Gallery or a gallery file name, plus a start position. The activity
 * keeps the one caption-visibility flag that every image page reads and toggles, so that the
 * setting survives paging.
 */
package com.branetra.news.modules.gallery;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.branetra.basic.SingleFragmentSimpleActivity;
import com.branetra.news.model.Gallery;
import com.branetra.news.utils.image.ImageLab;

import java.util.concurrent.atomic.AtomicBoolean;

public class FullscreenGalleryActivity extends SingleFragmentSimpleActivity
        implements FullscreenGalleryItemFragment.ImageCallback, FullscreenGalleryFragment.ImageViewPagerCallback {

    /**
     * Starts true, so captions show at first. Pages read it when building their views, and the tap
     * handler flips it after broadcasting the new state.
     */
    private AtomicBoolean mTextVisible = new AtomicBoolean(true);

    public static void openGallery(Context context, Gallery gallery, int position) {
        Intent i = new Intent(context, FullscreenGalleryActivity.class);
        i.putExtra(FullscreenGalleryFragment.ARG_GALLERY, gallery);
        i.putExtra(FullscreenGalleryFragment.ARG_POSITION, position);
        // Required by Android when the given context is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);

        // Runs after the start request, so ImageLab's pending loads from the calling screen are
        // cancelled as the gallery opens.
        ImageLab.getInstance(context).cancelAll();
    }

    public static void openGallery(Context context, Gallery gallery) {
        openGallery(context, gallery, 0);
    }

    public static void openGalleryUrl(Context context, String galleryUrl, int position) {
        Intent i = new Intent(context, FullscreenGalleryActivity.class);
        // Only the file name is passed here. FullscreenGalleryFragment fetches the gallery itself
        // when ARG_GALLERY is absent.
        i.putExtra(FullscreenGalleryFragment.ARG_FILE_NAME, galleryUrl);
        i.putExtra(FullscreenGalleryFragment.ARG_POSITION, position);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);

        ImageLab.getInstance(context).cancelAll();
    }

    public static void openGalleryUrl(Context context, String galleryUrl) {
        openGalleryUrl(context, galleryUrl, 0);
    }

    @Override
    public Fragment createFragment() {
        return FullscreenGalleryFragment.newInstance();
    }

    @Override
    public boolean isTextVisibleGlobal() {
        return mTextVisible.get();
    }

    @Override
    public void toggleTextVisibleGlobal() {
        // A separate get and set rather than one atomic step. It is called from a click handler on
        // the UI thread.
        boolean visibility = mTextVisible.get();
        mTextVisible.set(!visibility);
    }

    @Override
    public void onConfigurationChanged(int orientation) {
    }
}
