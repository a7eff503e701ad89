/*
 * Gives typed access to one vic's HyprMX settings stored in a JsonInterface. Each getter supplies
 * a default when its key is absent: empty strings for the ids and currency fields,
 * Integer.MAX_VALUE for the currency cap, 60 for the check interval and false for availability.
 * The interval is in seconds, and HyprMXManager turns the default into 60000 ms. Availability is
 * the one value changed at runtime, through setAvailable.
 */
package com.obrorio.android.hyprmx;

import com.obrorio.android.configuration.BaseConfig;
import com.obrorio.android.configuration.JsonInterface;
import com.obrorio.android.util.Utils;

import org.json.JSONObject;

public class HyprMXConfig extends BaseConfig {
    private static final String distributorIdKey = "distributor_id";
    private static final String availabilityCheckIntervalKey = "availability_check_interval";
    private static final String propertyIdKey = "property_id";
    private static final String currencyTitleKey = "currency_title";
    private static final String currencyValueKey = "currency_value";
    private static final String currencyMaxKey = "currency_max";
    private static final String isAvailableKey = "is_available";

    public HyprMXConfig(JsonInterface json) {
        super(json);
    }

    @Override
    public final JSONObject toJson() {
        return null;
    }

    public final HyprMXConfig copy() {
        // Passes null to JsonInterface.copy and wraps the result in a new config. setConfig stores
        // these copies, and setAvailable later writes into them.
        return new HyprMXConfig(json.copy(null));
    }

    private void setDistributorId(String distributorId) {
        json.putString(distributorIdKey, distributorId);
    }

    private void setPropertyId(String propertyId) {
        json.putString(propertyIdKey, propertyId);
    }

    private void setCurrencyTitle(String currencyTitle) {
        json.putString(currencyTitleKey, currencyTitle);
    }

    private void setCurrencyValue(String currencyValue) {
        json.putString(currencyValueKey, currencyValue);
    }

    private void setCurrencyMax(Integer currencyMax) {
        json.putInt(currencyMaxKey, currencyMax);
    }

    private void setAvailabilityCheckInterval(Integer interval) {
        json.putInt(availabilityCheckIntervalKey, interval);
    }

    public final void setAvailable(boolean available) {
        json.putBoolean(isAvailableKey, Boolean.valueOf(available));
    }

    public final String getDistributorId() {
        return json.getString(distributorIdKey, "");
    }

    public final String getPropertyId() {
        return json.getString(propertyIdKey, "");
    }

    public final String getCurrencyTitle() {
        return json.getString(currencyTitleKey, "");
    }

    public final String getCurrencyValue() {
        return json.getString(currencyValueKey, "");
    }

    public final Integer getCurrencyMax() {
        return json.getInt(currencyMaxKey, Integer.MAX_VALUE);
    }

    public final Integer getAvailabilityCheckInterval() {
        return json.getInt(availabilityCheckIntervalKey, 60);
    }

    public final boolean isAvailable() {
        // HyprMXManager.isAvailable reads this flag. It stays false until setAvailable(true) has
        // run on this copy.
        return Utils.getBooleanSetting(json, isAvailableKey, false);
    }
}
