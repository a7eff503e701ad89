package com.obrorio.android.rewards;

/**
 * Prepares a reward id for the app; ids are passed on as they are.
 */
public final class RewardIdMapper {
    public static final RewardIdMapper INSTANCE = new RewardIdMapper();

    public String map(String rewardId) {
        return rewardId;
    }
}
