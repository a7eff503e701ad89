/*
 * String constants for user and app field keys; unlike the sibling constant groups, the annotation
 * is retained at runtime, so reflection can read which values are allowed on annotated elements.
 */
package ly.persona.sdk.model;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@StringDef(value = {
        Field.DATE_OF_BIRTH,
        Field.AGE,
        Field.GENDER,
        Field.APP_ID,
        Field.PLACEMENT_ID,
        Field.USER_ID,
        Field.CLICK_ID,
        Field.PUB_CLICK_ID
})
@Retention(RetentionPolicy.RUNTIME)
public @interface Field {

    String DATE_OF_BIRTH = "dateOfBirth";
    String AGE = "age";
    String GENDER = "gender";
    String APP_ID = "appId";
    String PLACEMENT_ID = "placementId";
    String USER_ID = "userId";
    String CLICK_ID = "clickId";
    String PUB_CLICK_ID = "pub_click_id";
}
