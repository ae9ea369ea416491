/*
 * Hosts one HTML5VideoFragment, which plays the Video placed in the launch intent. Callers start
 * it with openVideo(video).now(context). Pressing back or leaving the screen stops playback and
 * finishes the activity, so it does not stay in the background.
 */
package com.branetra.news.modules.article.media.video;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.Menu;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.model.Video;

public class HTML5VideoActivity extends SingleFragmentActionBarActivity {

    private Fragment mFragment;

    public static IntentBuilder openVideo(Video video) {
        return new IntentBuilder(video);
    }

    @Override
    public Fragment createFragment() {
        mFragment = HTML5VideoFragment.newFragment();
        return mFragment;
    }

    @Override
    public void onBackPressed() {
        ((HTML5VideoFragment) mFragment).stopVideo();
        finish();
    }

    @Override
    protected void onPause() {
        ((HTML5VideoFragment) mFragment).stopVideo();
        super.onPause();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The action bar is hidden as soon as the options menu is created.
        getSupportActionBar().hide();
        return super.onCreateOptionsMenu(menu);
    }

    public static class IntentBuilder {
        private final Video mVideo;

        private IntentBuilder(Video video) {
            this.mVideo = video;
        }

        public void now(Context context) {
            // A null video launches nothing.
            if (mVideo == null) return;

            Intent intent = new Intent(context, HTML5VideoActivity.class);
            intent.putExtra(HTML5VideoFragment.VIDEO, mVideo);
            // NEW_TASK lets a context that is not an activity start this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
