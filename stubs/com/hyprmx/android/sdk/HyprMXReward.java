/* Stand-in for the HyprMX ad SDK's reward description (an ad SDK not served here). */
package com.hyprmx.android.sdk;

public class HyprMXReward {

    final int id;
    final float value;
    final int max;
    final String title;

    public HyprMXReward(int id, float value, int max, String title, int iconResId) {
        this.id = id;
        this.value = value;
        this.max = max;
        this.title = title;
    }
}
