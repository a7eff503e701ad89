/*
 * Captures a ForwardingCallbacks owner, an id and a Campaign from the ad response, so
 * handleCampaign can be queued as a Runnable; each run passes that same id and campaign.
 */
package com.obrorio.android.views;

import ly.persona.sdk.AdResponse.Campaign;

/** Replays a queued handleCampaign call on its owner. */
final class DeferredCampaignCall implements Runnable {
    private final DeferredViewManager.ForwardingCallbacks owner;
    private final String id;
    private final Campaign campaign;

    DeferredCampaignCall(DeferredViewManager.ForwardingCallbacks owner, String id, Campaign campaign) {
        this.owner = owner;
        this.id = id;
        this.campaign = campaign;
    }

    @Override
    public void run() {
        owner.handleCampaign(id, campaign);
    }
}
