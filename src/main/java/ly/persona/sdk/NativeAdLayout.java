/*
 * Lists the views and config that populateNativeAdLayout binds a native ad into; any getter may
 * return null to leave that part out.
 */
package ly.persona.sdk;

import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import ly.persona.sdk.model.NativeAdConfig;

public interface NativeAdLayout {

    TextView getTitleTextView();

    TextView getDescriptionTextView();

    TextView getAppDeveloperTextView();

    ImageView getIconImageView();

    MediaView getMediaView();

    View getCallToActionView();

    View getPrivacyPolicyView();

    RatingBar getRatingBar();

    TextView getReviewsTextView();

    /**
     * As an interface field this is implicitly public static final and shared by every
     * implementation.
     */
    NativeAdConfig config = NativeAdConfig.create();

    NativeAdConfig getNativeAdConfig();
}
