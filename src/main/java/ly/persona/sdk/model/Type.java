/*
 * Source-retained string constants for the impression's creative type; Impression matches VIDEO
 * ("rewardedVideo") and PLAYABLE, ignoring case.
 */
package ly.persona.sdk.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        Type.VIDEO,
        Type.PLAYABLE
})
@Retention(RetentionPolicy.SOURCE)
public @interface Type {

    String VIDEO = "rewardedVideo";
    String PLAYABLE = "playable";
}
