/*
 * Checked exception that carries a numeric code along with a message, a cause or both. Because all
 * constructors are private, instances come only from the static create factories. The string
 * constants are ready-made messages, and ErrorType lists the allowed codes: ERROR_ values 1 to 5
 * and WARNING_ values 101 and 121.
 */
package ly.persona.sdk.model;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class PersonaError extends Exception {

    public static final String NO_TOKEN = "Token is empty";
    public static final String NO_OFFERS_APP_ID = "appId should not be empty.";
    public static final String NO_PLACEMENT_ID = "placementId should not be empty.";
    public static final String NO_NETWORK = "No network";
    public static final String NO_INIT = "You should initialize sdk first.";
    public static final String NO_ADVERTISE = "No ads available now";
    public static final String AD_IS_SHOWING = "Advertise already has been showed";
    public static final String AD_IS_INITIALIZED = "Advertise already has been initialized";
    public static final String AD_IS_NOT_SHOWING = "Please show an cached ad in order to load more";
    public static final String AD_IS_LOADING = "This ad is loading now, please wait some while";

    public static final String NO_APP_ID = "You need to setAppId() first";

    public static final String GOOGLE_PLAY_ERROR = "Can't open Google Play";
    public static final String POPULATING_NATIVE_VIEW_ERROR = "Error on populating native view with data set";
    public static final String WHILE_LOADING = "Error while loading";
    public static final String USE_LOAD_AD = "Use load() first before show()";
    @ErrorType
    private int mErrorCode;

    public static PersonaError create(@ErrorType int errorCode, String message) {
        return new PersonaError(errorCode, message);
    }

    /**
     * Exception(Throwable) sets the message to the cause's toString(), or to null when the cause
     * is null.
     */
    public static PersonaError create(@ErrorType int errorCode, Throwable throwable) {
        return new PersonaError(errorCode, throwable);
    }

    /**
     * Keeps both an explicit message and the cause, so getMessage returns the given text rather
     * than the cause's description.
     */
    public static PersonaError create(@ErrorType int errorCode, String message, Throwable throwable) {
        return new PersonaError(errorCode, message, throwable);
    }

    private PersonaError(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    private PersonaError(int errorCode, Throwable ex) {
        super(ex);
        mErrorCode = errorCode;
    }

    private PersonaError(@ErrorType int errorCode, String message, Throwable ex) {
        super(message, ex);
        mErrorCode = errorCode;
    }

    @ErrorType
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Source retention means the IntDef only drives lint checks on create arguments and
     * getErrorCode; at runtime the code is a plain int.
     */
    @IntDef(value = {
            ErrorType.ERROR_INIT,
            ErrorType.ERROR_BUSY_AD,
            ErrorType.ERROR_INTERNAL,
            ErrorType.ERROR_NETWORK,
            ErrorType.ERROR_NO_AD,
            ErrorType.WARNING_INIT,
            ErrorType.WARNING_AD_LOADED
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        // Warning codes sit above 100 and error codes below 10, so the two groups do not overlap.
        int WARNING_INIT = 101;
        int WARNING_AD_LOADED = 121;

        int ERROR_INIT = 1;
        int ERROR_INTERNAL = 2;
        int ERROR_NETWORK = 3;
        int ERROR_NO_AD = 4;
        int ERROR_BUSY_AD = 5;
    }
}
