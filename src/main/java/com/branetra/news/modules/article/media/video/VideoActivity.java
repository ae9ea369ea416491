package com.branetra.news.modules.article.media.video;

import android.content.Context;
import android.text.TextUtils;

import com.branetra.news.R;
import com.branetra.news.model.Video;

/**
 * Entry point for playing a video by its id, as articles and the media center call it. The app
 * plays videos in HTML5VideoActivity (the video_template page), so this is not an activity itself.
 */
public final class VideoActivity {

    /**
     * Never instantiated; only the static helpers are used.
     */
    private VideoActivity() {
    }

    /**
     * Callers open nothing while this is false. Playback is available when the video template
     * page is configured.
     */
    public static boolean brightcoveEnabled(Context context) {
        // A null context counts as unavailable, as does an empty template string.
        return context != null && !TextUtils.isEmpty(context.getString(R.string.video_template));
    }

    /**
     * Starts HTML5VideoActivity, whose fragment reads the Video from the intent and hands it to the
     * template.
     */
    public static void openVideo(Context context, String videoId) {
        // Starts nothing for a null context or an empty id.
        if (context == null || TextUtils.isEmpty(videoId)) {
            return;
        }
        // Only the id is set on the Video passed to the player.
        Video video = new Video();
        video.setVideoId(videoId);
        HTML5VideoActivity.openVideo(video).now(context);
    }
}
