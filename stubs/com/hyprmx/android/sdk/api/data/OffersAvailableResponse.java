/* Stand-in for the HyprMX ad SDK's offers answer (an ad SDK not served here). */
package com.hyprmx.android.sdk.api.data;

public class OffersAvailableResponse {
}
