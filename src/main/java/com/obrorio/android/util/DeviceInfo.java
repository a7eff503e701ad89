package com.obrorio.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.obrorio.android.logging.Logger;

import java.util.Locale;

/**
 * This class provides accessor methods for retrieving information about device which
 * is specific to the application, like device identifier prefix, screen geometry and
 * SDK version.
 */
public final class DeviceInfo {

    /*
     * Provided info is collected once in the constructor and cached.
     */
    private String platform = "android";
    /**
     * This is the API level of the device running the app, not the level it was built against.
     */
    private int sdkVersion = Build.VERSION.SDK_INT;
    private String userAgent;
    private String appKey;
    private int screenWidth;
    private int screenHeight;
    private String gaid;
    private boolean limitAdTracking;
    private String versionName;
    private int versionCode;
    /**
     * Locale.toString form, e.g. "en_US". It is captured once, so later locale changes are not
     * reflected.
     */
    private String locale;
    private Context context;

    Logger log = Logger.root().child(this);

    /**
     * Parameter for bridging Google Play open service
     * ad tracking details.
     */
    public interface AdIdInfo {

        /**
         * Return the GAID we received from Google.
         * @return google Advertiser ID
         */
        public String getGaid();

        /**
         * Return if user has opt-out option enabled from Google.
         * @return true if user has opt-out enabled
         */
        public boolean getLimitAdTracking();
    }

    /**
     * context and adIdInfo must be non-null because both are dereferenced here. A null user agent
     * or GAID is only logged, so construction still succeeds and the matching getters then return
     * null.
     */
    public DeviceInfo(Context context, String userAgent, AdIdInfo adIdInfo, String appKey) {

        this.userAgent = userAgent;
        if (this.userAgent == null)
            log.error("You must resolve User Agent first!");

        this.appKey = appKey;
        this.gaid = adIdInfo.getGaid();
        if (gaid == null)
            log.error("You must resolve GAID first!");

        //get the device language
        this.locale = Locale.getDefault().toString();

        this.limitAdTracking = adIdInfo.getLimitAdTracking();
        this.context = context;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Display.getSize exists from API 13; older releases fall back to the deprecated width and
        // height getters. Both paths give pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth(); //deprecated
            screenHeight = display.getHeight(); //deprecated
        }

        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // whoa! no package info??
            log.logException(e);
            // "<error>" and -1 mark a missing package record, so callers comparing version codes
            // should expect -1.
            versionName = "<error>";
            versionCode = -1;
        }
    }

    /**
     * Re-reads the display size into the cached fields. The lint suppression is needed because
     * getSize sits behind a runtime SDK check that lint cannot follow.
     */
    @SuppressLint("NewApi")
    private void updateScreenSize() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = display.getWidth(); //deprecated
            screenHeight = display.getHeight(); //deprecated
        }
    }

    /**
     * Same lookup and fallback values as the constructor, refreshing versionName and versionCode.
     */
    private void loadPackageInfo() {
        try
        {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            versionCode = pi.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // whoa! no package info??
            log.logException(e);
            versionName = "<error>";
            versionCode = -1;
        }
    }

    /**
     * @return String This returns 'android' as the device platform
     *  indentifier prefix.
     */
    public final String getPlatform() {
        return this.platform;
    }

    /**
     * @return String This returns a string representation of Android
     *  SDK version number.
     */
    public final String getSdkVersion() {
        // Returned as a decimal string, e.g. 19 becomes "19".
        return "" + this.sdkVersion;
    }

    /**
     * @return the Android release, e.g. "15".
     */
    public final String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns User Agent string.
     * @return User Agent
     */
    public final String getUserAgent() {
        return this.userAgent;
    }


    /**
     * @return int This returns screen width in pixels.
     */
    public final int getScreenWidth() {
        return this.screenWidth;
    }

    /**
     * @return int This returns screen height in pixels.
     */
    public final int getScreenHeight() {
        return this.screenHeight;
    }

    /**
     * Returns application key given in the constructor
     * @return Application Key string
     */
    public final String getAppKey() {
        return this.appKey;
    }

    public final String getGaid() {
        return this.gaid;
    }

    public final boolean getLimitAdTracking() {
        return this.limitAdTracking;
    }

    /**
     * @return String The human-readable version of this package.
     */
    public final String getVersionName() {
        return versionName;
    }

    /**
     * @return int The version number of this package.
     */
    public final int getVersionCode() {
        return versionCode;
    }

    /**
     * @return String The locale string for this device, e.g. en.
     */
    public final String getLocale() {
        return this.locale;
    }
    
}
