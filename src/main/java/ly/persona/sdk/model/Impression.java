/*
 * Holds one ad impression's identifier, creative type, reward method, ad unit type and reward
 * amount, set through the constructor and read through getters. The boolean checks compare the
 * stored strings, ignoring case, against the AdUnitType, Type and RewardMethod constants. They
 * return false when a string is null or empty, so an Impression built with the no-argument
 * constructor answers false to all of them.
 */
package ly.persona.sdk.model;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public final class Impression {

    private String impressionId;
    private String type;
    private String rewardMethod;
    private String adUnitType;
    private int rewardAmount;

    public Impression() {
    }

    public Impression(@NonNull String impressionId, String type, String rewardMethod, String adUnitType, int rewardAmount) {
        this.impressionId = impressionId;
        this.type = type;
        this.rewardMethod = rewardMethod;
        this.adUnitType = adUnitType;
        this.rewardAmount = rewardAmount;
    }

    public final boolean isRewarded() {
        // The isEmpty guard keeps a null adUnitType from reaching equalsIgnoreCase and throwing,
        // so null gives false, while "REWARDED_VIDEO" still matches.
        return !TextUtils.isEmpty(adUnitType) && adUnitType.equalsIgnoreCase(AdUnitType.REWARDED);
    }

    public final boolean isRewardedVideo() {
        return !TextUtils.isEmpty(type) && type.equalsIgnoreCase(Type.VIDEO);
    }

    public final boolean isRewardedPlayable() {
        return !TextUtils.isEmpty(type) && type.equalsIgnoreCase(Type.PLAYABLE);
    }

    public final boolean isRewardedOnClientSide() {
        return !TextUtils.isEmpty(rewardMethod) && rewardMethod.equalsIgnoreCase(RewardMethod.CLIENT);
    }

    public final boolean hasRewardedAmount() {
        // Any nonzero amount counts, including a negative one such as -5.
        return rewardAmount != 0;
    }

    public String getImpressionId() {
        return impressionId;
    }

    public String getType() {
        return type;
    }

    public String getRewardMethod() {
        return rewardMethod;
    }

    public String getAdUnitType() {
        return adUnitType;
    }

    public int getRewardedAmount() {
        return rewardAmount;
    }

    @Override
    public String toString() {
        return "Impression{" +
                "impressionId='" + impressionId + '\'' +
                ", type='" + type + '\'' +
                ", rewardMethod='" + rewardMethod + '\'' +
                ", adUnitType='" + adUnitType + '\'' +
                ", rewardAmount=" + rewardAmount +
                '}';
    }
}
