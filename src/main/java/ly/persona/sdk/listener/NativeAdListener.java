/*
 * Extends the base ad listener with empty hooks for native ads, covering layout population,
 * delivery of loaded data sets, and impression start and finish; subclasses override only what
 * they need.
 */
package ly.persona.sdk.listener;

import java.util.List;

import ly.persona.sdk.NativeAdLayout;
import ly.persona.sdk.model.NativeDataSet;

public class NativeAdListener extends AdListener {

    public void onNativeAdLayoutPopulated(final NativeAdLayout nativeAdLayout) {
        // do nothing
    }

    public void onNativeDataSetLoaded(final List<NativeDataSet> nativeDataSet) {
        // do nothing
    }

    public void onImpressionStarted() {
        // do nothing
    }

    public void onImpressionFinished() {
        // do nothing
    }
}
