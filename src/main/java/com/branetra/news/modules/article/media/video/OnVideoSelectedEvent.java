/*
 * Carries one selected Video, fixed at construction and read back through getVideo.
 */
package com.branetra.news.modules.article.media.video;

import com.branetra.news.model.Video;

public class OnVideoSelectedEvent {
    private final Video video;

    public OnVideoSelectedEvent(Video video) {
        this.video = video;
    }

    public Video getVideo() {
        return video;
    }
}
