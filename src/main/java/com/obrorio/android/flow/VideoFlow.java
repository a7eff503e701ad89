package com.obrorio.android.flow;

import com.obrorio.android.video.VideoController;
import com.obrorio.android.views.videocontainer.VideoContainerActivity;

/**
 * Plays a cached video offer in VideoContainerActivity; over when the player closes, or at once
 * when the video is not cached.
 */
final class VideoFlow extends ActivityFlow {
    private final VideoController controller;
    private final String videoUrl;
    private final String vic;
    private final boolean skippable;

    VideoFlow(VideoController controller, String videoUrl, String vic, boolean skippable) {
        super(VideoContainerActivity.class);
        this.controller = controller;
        this.videoUrl = videoUrl;
        this.vic = vic;
        this.skippable = skippable;
    }

    @Override
    boolean start() {
        return controller.openVideo(videoUrl, vic, skippable);
    }
}
