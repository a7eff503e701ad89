/*
 * Two snapshots are equal when every field matches, so a state change can be found by comparing
 * the new snapshot with the last one.
 */
package com.obrorio.android.session;

import com.obrorio.android.State;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A snapshot of the player state, as sent with URLs (ExtendedApi) and as the trigger of the brain's
 * state-change call.
 */
public final class FlowConfig {
    private final State.Gender gender;
    private final Integer age;
    private final Integer currentLevel;
    private final State.PayerProfile payerProfile;
    private final Map<String, Integer> balances;
    private final Long userCreationTimestamp;
    private final Long[] visitTimestamps;
    private final Integer[] visitLengths;

    public FlowConfig(State.Gender gender, Integer age, Integer currentLevel, State.PayerProfile payerProfile,
                      Map<String, Integer> balances, Long userCreationTimestamp, Long[] visitTimestamps, Integer[] visitLengths) {
        this.gender = gender;
        this.age = age;
        this.currentLevel = currentLevel;
        this.payerProfile = payerProfile;
        // The balances are copied, so later changes to the caller's map do not show here, and
        // iteration keeps the order the caller's map gave; null balances throw.
        this.balances = new LinkedHashMap<String, Integer>(balances);
        this.userCreationTimestamp = userCreationTimestamp;
        // The arrays are stored as given, and the getters return these same arrays.
        this.visitTimestamps = visitTimestamps;
        this.visitLengths = visitLengths;
    }

    public State.Gender getGender() {
        return gender;
    }

    public Integer getAge() {
        return age;
    }

    public Integer getCurrentLevel() {
        return currentLevel;
    }

    public State.PayerProfile getPayerProfile() {
        return payerProfile;
    }

    public Map<String, Integer> getBalances() {
        return balances;
    }

    /**
     * "currency:amount" pairs joined with commas, e.g. "gold:10,gems:2".
     */
    public String getBalanceString() {
        StringBuilder sb = new StringBuilder();
        // Checking hasNext after each pair leaves no trailing comma; an empty map gives "".
        for (Iterator<Map.Entry<String, Integer>> it = balances.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> e = it.next();
            sb.append(e.getKey()).append(':').append(e.getValue());
            if (it.hasNext()) sb.append(',');
        }
        return sb.toString();
    }

    public Long getUserCreationTimestamp() {
        return userCreationTimestamp;
    }

    public Long[] getVisitTimestamps() {
        return visitTimestamps;
    }

    public Integer[] getVisitLengths() {
        return visitLengths;
    }

    public FlowConfig copy() {
        // Builds new balances through the constructor but shares the two arrays.
        return new FlowConfig(gender, age, currentLevel, payerProfile, balances, userCreationTimestamp,
                visitTimestamps, visitLengths);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FlowConfig)) return false;
        FlowConfig f = (FlowConfig) o;
        // Enums compare by identity; Arrays.equals treats two null arrays as equal and otherwise
        // compares element by element.
        return gender == f.gender && payerProfile == f.payerProfile && same(age, f.age)
                && same(currentLevel, f.currentLevel) && balances.equals(f.balances)
                && same(userCreationTimestamp, f.userCreationTimestamp)
                && Arrays.equals(visitTimestamps, f.visitTimestamps) && Arrays.equals(visitLengths, f.visitLengths);
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a value.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Fields that equals treats as equal give equal hashes, so the hash stays consistent with
        // equals; age 30, level 5 and empty balances give 0 + 930 + 5 = 935.
        return balances.hashCode() + (age == null ? 0 : age) * 31 + (currentLevel == null ? 0 : currentLevel);
    }
}
