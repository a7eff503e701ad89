/*
 * Source-retained string constants limiting an annotated gender value to male or female.
 */
package ly.persona.sdk.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        Gender.MALE,
        Gender.FEMALE
})
@Retention(RetentionPolicy.SOURCE)
public @interface Gender {

    String MALE = "male";
    String FEMALE = "female";
}
