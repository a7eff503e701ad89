/*
 * Stand-in for the HyprMX ad SDK's helper (an ad SDK not served here): one instance per
 * distributor, property and user; the activity hooks do nothing.
 */
package com.hyprmx.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.hyprmx.android.sdk.api.data.Offer;

public class HyprMXHelper {

    private static HyprMXHelper instance;

    public final String distributorId;
    public final String propertyId;
    public final String userId;

    private HyprMXHelper(String distributorId, String propertyId, String userId) {
        this.distributorId = distributorId;
        this.propertyId = propertyId;
        this.userId = userId;
    }

    public static HyprMXHelper getInstance(Context context, String distributorId, String propertyId, String userId) {
        instance = new HyprMXHelper(distributorId, propertyId, userId);
        return instance;
    }

    public static HyprMXHelper getInstance() {
        return instance;
    }

    public static void resetInstance() {
        instance = null;
    }

    public static void handleOnCreate(Activity activity, Bundle savedInstanceState) {
    }

    public static void processActivityResult(Activity activity, int requestCode, int resultCode, Intent data, HyprMXListener listener) {
    }

    public static void handleOnBackPressed() {
    }

    public interface HyprMXListener {
        void onOfferCompleted(Offer offer);

        void onOfferCancelled(Offer offer);

        void onNoContentAvailable();

        void onUserOptedOut();
    }
}
