/*
 * Hosts the SDK's full-screen offer. onCreate forwards its lifecycle to HyprMXHelper and shows the
 * presentation that the wrapper class l built in its last init. SDK results come back through the
 * listener methods here. A completed offer first reports its reward through the static
 * OfferCallback held by HyprMXManager. Every outcome then asks the static ShowRetry to reset the
 * manager's showing state, and the activity finishes.
 */
package com.obrorio.android.hyprmx;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hyprmx.android.sdk.HyprMXHelper;
import com.hyprmx.android.sdk.HyprMXPresentation;
import com.hyprmx.android.sdk.api.data.Offer;
import com.obrorio.android.adcolony.AdColonyManager.OfferCallback;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.views.DeferredViewManager;

public class HyprMXActivity extends Activity implements HyprMXHelper.HyprMXListener {
    private Logger logger;

    private HyprMXPresentation presentation = null;

    public HyprMXActivity() {
        logger = Logger.root().child(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        logger.debug("hyprmx - activity onDestroy");
        DeferredViewManager.getInstance().attachActivity(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        logger.debug("hyprmx - activity onCreate");
        super.onCreate(savedInstanceState);
        HyprMXHelper.handleOnCreate(this, savedInstanceState);

        DeferredViewManager.getInstance().registerClass(getClass());

        // This static field is written by each l.init. It is null if init has never run, for
        // example when the wrapper class could not be loaded, and then nothing is shown here.
        presentation = l.getPresentation();
        if (presentation != null) {
            logger.debug("hyprmx - presentation.show");
            // isEnabled is only logged; show is called whether or not the presentation is enabled.
            if (presentation.isEnabled()) {
                logger.debug("hyprmx - presentation enabled");
            }
            presentation.show(this);
        } else {
            logger.warn("hyprmx - presentation null");
        }
        logger.debug("hyprmx - onCreate done");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("hyprmx - onActivityResult requestCode: " + String.valueOf(requestCode) + " resultCode: " + String.valueOf(resultCode));
        // Passing this activity as the listener routes the SDK's result to onOfferCompleted,
        // onOfferCancelled, onNoContentAvailable or onUserOptedOut.
        HyprMXHelper.processActivityResult(this, requestCode, resultCode,
                data, this);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        logger.debug("hyprmx - onBackPressed");
        HyprMXHelper.handleOnBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onOfferCancelled(Offer offer) {
        logger.debug("hyprmx - onOfferCancelled");
        notifyOfferClosed();
        finish();
    }

    @Override
    public void onOfferCompleted(Offer offer) {
        // The reward id and quantity come from the completed offer; the quantity is unboxed to int
        // when it is passed on.
        String title = offer.getRewardId();
        Integer value = offer.getRewardQuantity();
        logger.debug("hyprmx - onOfferCompleted - title: " + title + " value: " + value);
        // onReward runs synchronously here. notifyOfferClosed only posts the reset, so the reward
        // is reported before the manager can re-init.
        notifyOfferCompleted(title, value);
        notifyOfferClosed();
        finish();
    }

    @Override
    public void onNoContentAvailable() {
        logger.debug("hyprmx - onNoContentAvailable");
        notifyOfferClosed();
        finish();
    }

    @Override
    public void onUserOptedOut() {
        logger.debug("hyprmx - onUserOptedOut");
        notifyOfferClosed();
        finish();
    }

    private static void notifyOfferCompleted(String title, int value) {
        // Null until setOfferCallback has run; then the reward is dropped without a report.
        OfferCallback cb = HyprMXManager.getOfferCallback();
        if (cb != null) {
            cb.onReward(title, value);
        }
    }

    private static void notifyOfferClosed() {
        // Null until setOfferCallback has run; then the showing flag stays set and startInit
        // keeps skipping.
        HyprMXManager.ShowRetry showRetry = HyprMXManager.getShowRetry();
        if (showRetry != null) {
            showRetry.scheduleReset();
        }
    }
}
