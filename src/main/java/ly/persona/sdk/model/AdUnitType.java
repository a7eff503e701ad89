/*
 * Source-retained string constants for ad unit types, which lint enforces on annotated values;
 * Impression.isRewarded compares its stored type against REWARDED, ignoring case.
 */
package ly.persona.sdk.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef({
        AdUnitType.INTERSTITIAL,
        AdUnitType.REWARDED,
        AdUnitType.APP_WALL,
        AdUnitType.NATIVE
})
@Retention(RetentionPolicy.SOURCE)
public @interface AdUnitType {
    String INTERSTITIAL = "video_interstitial";
    String REWARDED = "rewarded_video";
    String APP_WALL = "app_wall";
    String NATIVE = "native_ad";
}
