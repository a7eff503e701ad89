/*
 * Source-retained string constants for reward method; Impression.isRewardedOnClientSide matches
 * CLIENT, ignoring case.
 */
package ly.persona.sdk.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        RewardMethod.CLIENT,
        RewardMethod.SERVER
})
@Retention(RetentionPolicy.SOURCE)
public @interface RewardMethod {

    String CLIENT = "client";
    String SERVER = "server";
}
