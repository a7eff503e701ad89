package com.obrorio.android.m;

/**
 * Prepares a reward id for the app; ids are passed on as they are.
 */
public final class g {
    public static final g a = new g();

    public String a(String rewardId) {
        return rewardId;
    }
}
