/*
 * Source-retained string constants for native creative types; NativeAdConfig defaults to ALL and
 * lets callers restrict it to IMAGE or VIDEO.
 */
package ly.persona.sdk.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        CreativeType.IMAGE,
        CreativeType.VIDEO,
        CreativeType.ALL,
})
@Retention(RetentionPolicy.SOURCE)
public @interface CreativeType {

    String IMAGE = "image";
    String VIDEO = "video";
    String ALL = "all";
}
