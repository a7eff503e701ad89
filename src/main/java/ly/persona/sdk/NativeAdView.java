/*
 * A RelativeLayout that implements NativeAdLayout by inflating a layout and keeping references to
 * the views it finds. The default constructors inflate pn_ad_view_layout with its fixed ids.
 * Builder instead creates an anonymous subclass whose init inflates the caller's layout, looks
 * views up by the ids given to the builder, and copies the builder's config into the view's own.
 * playVideo and pauseVideo drive the MediaView for video creatives.
 */
package ly.persona.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import ly.persona.sdk.model.NativeAdConfig;

public class NativeAdView extends RelativeLayout implements NativeAdLayout {

    /**
     * These fields are filled by init. A view not found in the inflated layout stays null, and
     * binding skips it.
     */
    protected TextView title, description, appDeveloper, reviews;
    protected ImageView icon;
    protected MediaView mediaView;
    protected View button, privacyPolicy;
    protected RatingBar ratingBar;
    /** This view's own config; it hides the interface's shared one. */
    protected NativeAdConfig config = NativeAdConfig.create();

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // init runs after this class's field initializers, so config already exists. An overriding
        // init runs before any fields of the subclass itself are set.
        init();

    }

    protected void init() {
        // The content is attached to this view (attachToRoot true), so the returned root is this
        // view and lookups search its children.
        View rootLayout = LayoutInflater.from(getContext()).inflate(R.layout.pn_ad_view_layout, this, true);

        title = rootLayout.findViewById(R.id.pn_title);
        description = rootLayout.findViewById(R.id.pn_description);
        appDeveloper = rootLayout.findViewById(R.id.pn_app_developer);
        icon = rootLayout.findViewById(R.id.pn_icon);
        mediaView = rootLayout.findViewById(R.id.pn_media_view);
        button = rootLayout.findViewById(R.id.pn_button);
        reviews = rootLayout.findViewById(R.id.pn_reviews);
        ratingBar = rootLayout.findViewById(R.id.pn_rating_bar);
        privacyPolicy = rootLayout.findViewById(R.id.pn_privacy_policy);

    }

    /**
     * Acts only when this view's config's creative type is "video"; otherwise it does nothing.
     */
    public void playVideo() {
        MediaView v = getMediaView();
        if (config.getCreativeType().equalsIgnoreCase("video")) {
            if (v != null) {
                if (!v.isPlaying()){
                    v.play();
                }
            }
        }
    }

    /**
     * Works like playVideo: it pauses only a video that is playing, and only when the creative
     * type is video.
     */
    public void pauseVideo() {
        MediaView v = getMediaView();
        if (config.getCreativeType().equalsIgnoreCase("video")) {
            if (v != null) {
                if (v.isPlaying()){
                    v.pause();
                }
            }
        }
    }

    @Override
    public TextView getTitleTextView() {
        return title;
    }

    @Override
    public TextView getDescriptionTextView() {
        return description;
    }

    @Override
    public TextView getAppDeveloperTextView() {
        return appDeveloper;
    }

    @Override
    public ImageView getIconImageView() {
        return icon;
    }

    @Override
    public MediaView getMediaView() {
        return mediaView;
    }

    @Override
    public View getCallToActionView() {
        return button;
    }

    @Override
    public View getPrivacyPolicyView() {
        return privacyPolicy;
    }

    @Override
    public RatingBar getRatingBar() {
        return ratingBar;
    }

    @Override
    public TextView getReviewsTextView() {
        return reviews;
    }

    @Override
    public NativeAdConfig getNativeAdConfig() {
        // Each view has its own config: the default one, or a copy of its builder's settings.
        return config;
    }


    /**
     * Collects a layout resource, per-view ids and a config; build then creates a NativeAdView
     * that uses them instead of the default layout.
     */
    public final static class Builder {

        private Context context;
        private final int layoutId;
        private int titleId;
        private int descriptionId;
        private int appDeveloperId;
        private int iconId;
        private int mediaViewId;
        private int callToActionId;
        private int privacyPolicyId;
        private int ratingBarId;
        private int reviewsId;
        /**
         * Starts as a default config, and config(null) keeps it.
         */
        private NativeAdConfig config = NativeAdConfig.create();

        public Builder(@NonNull Context context, @LayoutRes int layoutId) {
            this.context = context;
            this.layoutId = layoutId;
        }

        @NonNull
        public final Builder titleId(@IdRes int titleId) {
            this.titleId = titleId;
            return this;
        }

        @NonNull
        public final Builder descriptionId(@IdRes int descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        @NonNull
        public final Builder appDeveloperId(@IdRes int appDeveloperId) {
            this.appDeveloperId = appDeveloperId;
            return this;
        }

        @NonNull
        public final Builder iconId(@IdRes int iconId) {
            this.iconId = iconId;
            return this;
        }

        @NonNull
        public final Builder mediaViewId(@IdRes int mediaViewId) {
            this.mediaViewId = mediaViewId;
            return this;
        }

        @NonNull
        public final Builder callToActionId(@IdRes int callToActionId) {
            this.callToActionId = callToActionId;
            return this;
        }

        @NonNull
        public final Builder ratingBarId(@IdRes int ratingBarId) {
            this.ratingBarId = ratingBarId;
            return this;
        }

        @NonNull
        public final Builder reviewsId(@IdRes int reviewsId) {
            this.reviewsId = reviewsId;
            return this;
        }

        @NonNull
        public final Builder privacyPolicyId(@IdRes int privacyPolicyId) {
            this.privacyPolicyId = privacyPolicyId;
            return this;
        }


        @NonNull
        public final Builder config(NativeAdConfig config) {
            // Null is ignored, so the builder always has a config to copy from.
            if (config != null) {
                this.config = config;
            }
            return this;
        }

        @NonNull
        public final NativeAdView build() {
            // Each build returns a new view. The builder's fields are read when that view's init
            // runs inside this constructor call, so later builder changes do not affect it.
            return new NativeAdView(context) {
                @Override
                protected void init() {
                    // Same steps as the default init, but with the builder's layout and ids.
                    // Afterwards only four config settings are copied across: muted, creative
                    // type, autoplay and looping.
                    View rootLayout = LayoutInflater.from(getContext()).inflate(layoutId, this, true);

                    title = rootLayout.findViewById(titleId);
                    description = rootLayout.findViewById(descriptionId);
                    appDeveloper = rootLayout.findViewById(appDeveloperId);
                    icon = rootLayout.findViewById(iconId);
                    mediaView = rootLayout.findViewById(mediaViewId);
                    button = rootLayout.findViewById(callToActionId);
                    ratingBar = rootLayout.findViewById(ratingBarId);
                    reviews = rootLayout.findViewById(reviewsId);
                    privacyPolicy = rootLayout.findViewById(privacyPolicyId);

                    // "config" here is this view's own config, filled from the builder's settings
                    config.setVideoMuted(Builder.this.config.isVideoMuted())
                            .setCreativeType(Builder.this.config.getCreativeType())
                            .setVideoAutoPlay(Builder.this.config.isVideoAutoPlay())
                            .setVideoLooping(Builder.this.config.isVideoLooping());
                }
            };
        }
    }
}
