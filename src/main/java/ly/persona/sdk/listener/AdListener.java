package ly.persona.sdk.listener;

import ly.persona.sdk.model.Impression;

/**
 * Base class with empty callbacks, so listeners override only the events they need.
 */
public class AdListener {

    public void onAdStartLoading() {
        // do nothing
    }

    public void onAdFailed(Throwable error) {
        // do nothing
    }

    public void onAdLoaded() {
        // do nothing
    }

    public void onAdShowed() {
        // do nothing
    }

    public void onAdClicked() {
        // do nothing
    }

    /**
     * Receives the impression, so the handler can read its reward method and amount.
     */
    public void onAdRewarded(Impression impression) {
        // do nothing
    }

    public void onAdClosed() {
        // do nothing
    }
}
