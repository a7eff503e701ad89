/*
 * Holds the player attributes under this object's monitor. Each setter writes under the lock and
 * then calls changed(), which runs changeListener after the lock has been released. Getters,
 * snapshot and customState read under the same lock. A value of -1 marks age or level as unset,
 * and snapshot turns any negative value into null. Null enums become UNKNOWN, and a null custom
 * value removes the key.
 */
package com.obrorio.android;

import com.obrorio.android.session.CustomState;
import com.obrorio.android.session.FlowConfig;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The player's state as the app reports it. Every change is handed on (URL parameters, the brain).
 */
public final class State {
    public enum Gender {
        UNKNOWN(0, 'u'),
        MALE(1, 'm'),
        FEMALE(2, 'f');

        private final int intValue;
        private final char urlChar;

        Gender(int intValue, char urlChar) {
            this.intValue = intValue;
            this.urlChar = urlChar;
        }

        public int getIntValue() {
            return intValue;
        }

        public char getUrlChar() {
            return urlChar;
        }

        /**
         * Ints with no matching constant fall back to UNKNOWN; for example resolve(5) gives
         * UNKNOWN.
         */
        public static Gender resolve(int value) {
            for (Gender g : values()) {
                if (g.intValue == value) return g;
            }
            return UNKNOWN;
        }
    }

    public enum PayerProfile {
        UNKNOWN(0, "unknown"),
        NON_PAYER(1, "non_payer"),
        PAYER(2, "payer");

        private final int intValue;
        private final String value;

        PayerProfile(int intValue, String value) {
            this.intValue = intValue;
            this.value = value;
        }

        public int getIntValue() {
            return intValue;
        }

        public String getValue() {
            return value;
        }

        /**
         * Same fallback as Gender.resolve: resolve(7) gives UNKNOWN.
         */
        public static PayerProfile resolve(int value) {
            for (PayerProfile p : values()) {
                if (p.intValue == value) return p;
            }
            return UNKNOWN;
        }
    }

    /**
     * -1 means not reported; snapshot sends null for any negative age or level.
     */
    private int age = -1;
    private Gender gender = Gender.UNKNOWN;
    private int level = -1;
    private PayerProfile payerProfile = PayerProfile.UNKNOWN;
    /**
     * LinkedHashMap keeps currencies in the order they were first set; setting a currency again
     * keeps its position.
     */
    private final Map<String, Integer> balances = new LinkedHashMap<String, Integer>();
    private final Map<String, String> customParams = new LinkedHashMap<String, String>();
    /**
     * Read once into a local in changed(), so a listener swapped or cleared on another thread is
     * never half-seen.
     */
    Runnable changeListener;
    Long userCreationTimestamp;
    Long[] visitTimestamps;
    Integer[] visitLengths;

    public synchronized Map allBalances() {
        // Balances become strings, so "gold" → 250 comes out as "250"; the new HashMap keeps
        // callers away from the live map but loses the order.
        Map<String, String> all = new HashMap<String, String>();
        for (Map.Entry<String, Integer> e : balances.entrySet()) {
            all.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return all;
    }

    public synchronized Map allCustomParams() {
        return new HashMap<String, String>(customParams);
    }

    /**
     * An event for a balance below what a purchase needs.
     */
    public ObrorioEvent eventLowBalance(String currency, int minTargetBalance, int paymentId) {
        // Not synchronized because no state is read; every value is sent as text and the event
        // goes through Obrorio.createEvent.
        Map<String, String> params = new HashMap<String, String>();
        params.put("currency", currency);
        params.put("min_target_balance", String.valueOf(minTargetBalance));
        params.put("payment_id", String.valueOf(paymentId));
        return Obrorio.createEvent("low_balance", params);
    }

    public synchronized int getAge() {
        return age;
    }

    public void setAge(int age) {
        // The lock covers only the write; changed() runs after it is released, so the listener
        // does not hold this monitor while it runs.
        synchronized (this) {
            this.age = age;
        }
        changed();
    }

    public synchronized Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        synchronized (this) {
            this.gender = gender == null ? Gender.UNKNOWN : gender;
        }
        changed();
    }

    public synchronized int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        synchronized (this) {
            this.level = level;
        }
        changed();
    }

    public synchronized PayerProfile getPayerProfile() {
        return payerProfile;
    }

    public void setPayerProfile(PayerProfile payerProfile) {
        synchronized (this) {
            this.payerProfile = payerProfile == null ? PayerProfile.UNKNOWN : payerProfile;
        }
        changed();
    }

    public void setBalance(String currency, int value) {
        synchronized (this) {
            balances.put(currency, value);
        }
        changed();
    }

    public void setCustomParam(String name, String value) {
        synchronized (this) {
            // A null value deletes the parameter instead of storing a null.
            if (value == null) {
                customParams.remove(name);
            } else {
                customParams.put(name, value);
            }
        }
        changed();
    }

    private void changed() {
        // Copied to a local so the null check and the run use the same listener even if the field
        // changes between them.
        Runnable l = changeListener;
        if (l != null) l.run();
    }

    synchronized FlowConfig snapshot() {
        // Negative age or level becomes null: the default -1 gives null, while 0 stays 0.
        return new FlowConfig(gender, age < 0 ? null : age, level < 0 ? null : level, payerProfile, balances,
                userCreationTimestamp, visitTimestamps, visitLengths);
    }

    synchronized CustomState customState() {
        return new CustomState(customParams);
    }
}
