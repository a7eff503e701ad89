package com.obrorio.android.flow;

import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.configuration.UrlConfig;
import com.obrorio.android.event.FlowEvent;
import com.obrorio.android.storage.UrlBuilder;

/**
 * Makes flow configs and the flows that show them.
 */
public final class FlowFactory {
    private final UrlBuilder urlBuilder;
    private final FlowAvailability.ActivityProvider activityProvider;
    private OfferFlows offerFlows;

    public FlowFactory(UrlBuilder urlBuilder, FlowAvailability.ActivityProvider activityProvider) {
        this.urlBuilder = urlBuilder;
        this.activityProvider = activityProvider;
    }

    /**
     * Plays the flows whose config names a video or HyprMX offer.
     */
    public void setOfferFlows(OfferFlows offerFlows) {
        this.offerFlows = offerFlows;
    }

    public FlowConfig createConfig(JsonInterface json) {
        return new FlowConfig(json);
    }

    /**
     * A flow without a page URL cannot be shown: null. The URL is built now, on the dispatcher
     * thread.
     */
    public Flow createFlow(FlowConfig config, FlowAvailability availability, FlowEvent event) {
        if (offerFlows != null && offerFlows.handles(config)) {
            return offerFlows.createFlow(config);
        }
        UrlConfig urlConfig = config.getUrlConfig();
        if (urlConfig == null || urlConfig.getUrl() == null) {
            return null;
        }
        return new WebViewFlow(urlBuilder.buildUrl(urlConfig), event, activityProvider);
    }
}
