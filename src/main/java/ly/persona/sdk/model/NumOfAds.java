/*
 * Source-retained int constants limiting an annotated ad count to 1 through 5; lint flags other
 * literals, but nothing checks the value at runtime.
 */
package ly.persona.sdk.model;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@IntDef(value = {
        NumOfAds.ONE,
        NumOfAds.TWO,
        NumOfAds.THREE,
        NumOfAds.FOUR,
        NumOfAds.FIVE
})
@Retention(RetentionPolicy.SOURCE)
public @interface NumOfAds {

    int ONE = 1;
    int TWO = 2;
    int THREE = 3;
    int FOUR = 4;
    int FIVE = 5;

}
