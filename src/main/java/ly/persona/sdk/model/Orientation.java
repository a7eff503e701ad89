/*
 * Source-retained string constants for ad orientation; ALL shares its value "all" with
 * CreativeType.ALL, but the two annotations are separate.
 */
package ly.persona.sdk.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        Orientation.LANDSCAPE,
        Orientation.PORTRAIT,
        Orientation.ALL
})
@Retention(RetentionPolicy.SOURCE)
public @interface Orientation {

    String LANDSCAPE = "landscape";
    String PORTRAIT = "portrait";
    String ALL = "all";

}
