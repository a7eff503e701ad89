/*
 * Fluent settings for native ad video playback and creative type. create() returns the defaults:
 * autoplay on, looping on, sound not muted and all creative types. Each setter returns the same
 * instance, so calls can be chained.
 */
package ly.persona.sdk.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public final class NativeAdConfig {

    private boolean videoAutoPlay = true;

    private boolean videoLooping = true;

    private boolean videoMute = false;

    @CreativeType
    private String creativeType = CreativeType.ALL;

    public static NativeAdConfig create() {
        return new NativeAdConfig();
    }

    public boolean isVideoAutoPlay() {
        return videoAutoPlay;
    }

    public NativeAdConfig setVideoAutoPlay(boolean videoAutoPlay) {
        this.videoAutoPlay = videoAutoPlay;
        return this;
    }

    public boolean isVideoLooping() {
        return videoLooping;
    }

    public NativeAdConfig setVideoLooping(boolean videoLooping) {
        this.videoLooping = videoLooping;
        return this;
    }

    public boolean isVideoMuted() {
        return videoMute;
    }

    public NativeAdConfig setVideoMuted(boolean videoMute) {
        this.videoMute = videoMute;
        return this;
    }

    public String getCreativeType() {
        return creativeType;
    }

    public NativeAdConfig setCreativeType(@NonNull @CreativeType String creativeType) {
        // A null or empty argument is ignored and the previous value kept, so getCreativeType
        // never returns null or empty.
        if (!TextUtils.isEmpty(creativeType)) {
            this.creativeType = creativeType;
        }
        return this;
    }
}
