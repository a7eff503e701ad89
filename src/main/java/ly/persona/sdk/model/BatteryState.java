/*
 * Source-retained string constants naming battery charging states; an annotated String is
 * lint-checked against these five values, but any string is still accepted at runtime.
 */
package ly.persona.sdk.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        BatteryState.CHARGING,
        BatteryState.DISCHARGING,
        BatteryState.FULL,
        BatteryState.NOT_CHARGING,
        BatteryState.UNKNOWN
})
@Retention(RetentionPolicy.SOURCE)
public @interface BatteryState {
    String CHARGING = "CHARGING";
    String DISCHARGING = "DISCHARGING";
    String FULL = "FULL";
    String NOT_CHARGING = "NOT_CHARGING";
    String UNKNOWN = "UNKNOWN";
}
