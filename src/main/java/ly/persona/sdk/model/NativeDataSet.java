/*
 * Accessors for one native ad's content: identifiers, app text, CTA, rating and review count. It
 * also pairs remote URLs with local file paths for image, icon, video and privacy-policy image,
 * and adds flags named for data presence, prior use and pre-caching.
 */
package ly.persona.sdk.model;

public interface NativeDataSet {

    boolean hasData();

    boolean wasUsed();

    String getImpressionId();

    String getTrackingUrl();

    String getPlacementId();

    String getAppId();

    String getAdId();

    String getAppName();

    String getAppDeveloper();

    String getLandingPage();

    String getAppDescription();

    String getCreativeType();

    String getImageUrl();

    String getImageFilePath();

    String getPrivacyPolicyImageUrl();

    String getPrivacyPolicyFilePath();

    String getVideoUrl();

    String getVideoFilePath();

    String getIconUrl();

    String getIconFilePath();

    String getPrivacyPolicyUrl();

    String getCTA();

    float getRating();

    long getReviews();

    boolean isPreCached();
}
