/*
 * Bridges a Unity game to the Pollfish SDK. Static methods called from the Unity side run SDK
 * calls on the current Unity activity's UI thread. Seven listeners built during init send each SDK
 * event back to Unity as a message to the game object named in gameObj. gameObj is read when an
 * event fires, not when init runs, so setEventObjectPollfish may be called before or after init,
 * and each later call redirects the events that follow. init cleans up the request id and user
 * properties on the calling thread, then builds and starts the SDK on the UI thread.
 */
package com.elravio.main;

import android.app.Activity;
import android.util.Log;

import com.pollfish.constants.Position;
import com.pollfish.constants.UserProperties;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;
import com.pollfish.main.PollFish;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class PollfishPlugin {

    protected static String TAG = "PollfishPlugin";

    /***
     * Initializes Pollfish on the UI thread of the current Unity activity.
     *
     * @param releaseKey the API key passed to the params builder
     * @param indicatorPositionIndex index into Position.values()
     * @param padding indicator padding
     * @param requestUUID optional identifier; blank values are ignored
     * @param debugMode developer-mode flag; the SDK's release mode is set to its negation
     * @param offerwallMode passed on as custom mode
     * @param userProperties optional user properties; entries with a null key are skipped
     */
    public static void init(final String releaseKey, final int indicatorPositionIndex, final int padding, final String requestUUID, final boolean debugMode, final boolean offerwallMode, HashMap<String, String> userProperties) {
        // Passes every argument unchanged to initPollfish, which does all the work.
        PollfishPlugin.initPollfish(releaseKey, indicatorPositionIndex, padding, requestUUID, debugMode, offerwallMode, userProperties);
    }

    /**
     * A null name is ignored and the previous target stays. An empty string is accepted and
     * replaces it.
     */
    public static void setEventObjectPollfish(String goName){
        if(goName != null){
            gameObj = goName;
        }
    }

    /**
     * Passes the given attributes to Pollfish on the UI thread.
     */
    @Deprecated
    public static void setAttributes(final HashMap<String, String> attrMap){
        // attrMap.size() runs on the calling thread before anything is posted, so a null map
        // throws here rather than on the UI thread.
        Log.d(TAG, "Called setAttributes() - attrMap.size():"+attrMap.size());
        // The Runnable captures the same map reference, so the SDK reads the map's contents as
        // they stand when the Runnable runs on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                PollFish.setAttributesMap(attrMap);
            }
        });
    }

    /**
     * Shows the Pollfish panel on the UI thread.
     */
    public static void show(){
        Log.d(TAG, "Manually called show()");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                PollFish.show();
            }
        });
    }

    /**
     * Hides the Pollfish panel on the UI thread.
     */
    public static void hide(){
        Log.d(TAG, "Manually called hide()");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                PollFish.hide();
            }
        });
    }



    /***
     * @return whether Pollfish reports a survey as present
     */
    public static boolean isPollfishPresent(){
        // Queried directly on the calling thread, not posted to the UI thread like show and hide.
        return PollFish.isPollfishPresent();
    }

    public static  boolean shouldQuit(){
        Log.d(TAG, "ShouldQuit()");
        // Returns true exactly when the SDK reports that the panel is not open.
        return !PollFish.isPollfishPanelOpen();
    }

    /**
     * Empty until setEventObjectPollfish supplies a name, so events fired before that are sent to
     * an empty object name.
     */
    private static String gameObj = "";
    /**
     * Any exception from the Unity call is caught and logged, so a failed send never propagates
     * back into the SDK listener that triggered it.
     */
    private static void UnitySendMessage(String go, String func, String args){
        try {
            Log.d(TAG, "UnitySendMessage("+go+","+func+","+args+")");
            UnityPlayer.UnitySendMessage(go,func, args);
        }
        catch (Exception e){
            Log.e(TAG, "UnitySendMessage error: "+e.getMessage());
        }
    }

    private static void initPollfish(final String releaseKey, final int position, final int indicatorPadding, final String requestUUID, final boolean debugMode, final boolean offerwallMode, HashMap<String, String> userProperties) {
        UserProperties sUserProperties = null;
        String sRequestUUID = requestUUID;
        // A null, empty or whitespace-only id such as "  " becomes null, so the builder gets no
        // id. Other values pass through untrimmed, so " abc " stays " abc ".
        if(requestUUID == null || requestUUID.trim().length() <= 0){
            sRequestUUID = null;
        }


        // Received and completed events send "playful,price" as one string, so true and 25 become
        // "true,25". The other five events send an empty argument.
        final PollfishSurveyReceivedListener pollfishSurveyReceivedListener = new PollfishSurveyReceivedListener() {
            @Override
            public void onPollfishSurveyReceived(boolean playfulSurvey, int surveyPrice) {
                Log.d(TAG, "onPollfishSurveyReceived ("+playfulSurvey+","+surveyPrice+")");
                UnitySendMessage(gameObj, "surveyReceived", String.valueOf(playfulSurvey)+","+String.valueOf(surveyPrice));            }
        };

        final PollfishSurveyCompletedListener pollfishSurveyCompletedListener = new PollfishSurveyCompletedListener() {
            @Override
            public void onPollfishSurveyCompleted(boolean playfulSurvey, int surveyPrice) {
                Log.d(TAG, "onPollfishSurveyCompleted ("+playfulSurvey+","+surveyPrice+")");
                UnitySendMessage(gameObj, "surveyCompleted", String.valueOf(playfulSurvey)+","+String.valueOf(surveyPrice));            }
        };

        final PollfishOpenedListener pollfishOpenedListener = new PollfishOpenedListener() {
            @Override
            public void onPollfishOpened() {
                Log.d(TAG, "onPollfishOpened");
                UnitySendMessage(gameObj, "surveyOpened", "");
            }
        };

        final PollfishClosedListener pollfishClosedListener = new PollfishClosedListener () {
            @Override
            public void onPollfishClosed() {
                Log.d(TAG, "onPollfishClosed");
                UnitySendMessage(gameObj, "surveyClosed", "");
            }
        };

        final PollfishSurveyNotAvailableListener pollfishSurveyNotAvailableListener = new PollfishSurveyNotAvailableListener () {
            @Override
            public void onPollfishSurveyNotAvailable() {
                Log.d(TAG, "onPollfishSurveyNotAvailable");
                UnitySendMessage(gameObj, "surveyNotAvailable", "");
            }
        };

        final PollfishUserNotEligibleListener pollfishUserNotEligibleListener = new PollfishUserNotEligibleListener() {
            @Override
            public void onUserNotEligible() {
                Log.d(TAG, "onUserNotEligible");
                UnitySendMessage(gameObj, "userNotEligible", "");
            }
        };

        final PollfishUserRejectedSurveyListener pollfishUserRejectedSurveyListener = new PollfishUserRejectedSurveyListener() {
            @Override
            public void onUserRejectedSurvey() {
                Log.d(TAG, "onUserRejectedSurvey");
                UnitySendMessage(gameObj, "userRejectedSurvey", "");
            }
        };

        // A null or empty map leaves sUserProperties null. Null keys are skipped and null values
        // are passed on. An exception midway is logged and keeps whatever entries were already
        // copied.
        if (userProperties != null){
            try {
                if(userProperties.size() > 0){
                    sUserProperties = new UserProperties();
                    for (Map.Entry<String, String> entry : userProperties.entrySet()) {
                        if(entry.getKey() != null) {
                            sUserProperties.put(entry.getKey(), entry.getValue());
                        }
                    }
                }
            }
            catch (Exception e){
                Log.e(TAG, "userProperties error: "+e);
            }
        }
        // Copied into final locals so the anonymous Runnable below can capture them.
        final UserProperties mUserProperties = sUserProperties;
        // Indexes the enum in declaration order. Any index outside 0 to values().length-1 throws
        // ArrayIndexOutOfBoundsException here on the calling thread, before anything is posted to
        // the UI thread.
        final Position mPosition =   Position.values()[position];
        final String mRequestUUID = sRequestUUID;

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // The activity is read again when the Runnable runs, not when it was posted.
                Activity activity = UnityPlayer.currentActivity;

                // The debug flag is inverted, so debugMode true gives releaseMode(false).
                // offerwallMode goes to customMode unchanged.
                PollFish.ParamsBuilder paramsBuilder = new PollFish.ParamsBuilder(releaseKey).indicatorPosition(mPosition)
                        .indicatorPadding(indicatorPadding)
                        .pollfishSurveyReceivedListener(pollfishSurveyReceivedListener)
                        .pollfishSurveyCompletedListener(pollfishSurveyCompletedListener)
                        .pollfishSurveyNotAvailableListener(pollfishSurveyNotAvailableListener)
                        .pollfishUserRejectedSurveyListener(pollfishUserRejectedSurveyListener)
                        .pollfishUserNotEligibleListener(pollfishUserNotEligibleListener)
                        .pollfishOpenedListener(pollfishOpenedListener)
                        .pollfishClosedListener(pollfishClosedListener)
                        .requestUUID(mRequestUUID)
                        .releaseMode(!debugMode)
                        .customMode(offerwallMode);
                // Properties that are null or empty are passed to the builder as null.
                PollFish.initWith(activity, paramsBuilder.userProperties(mUserProperties != null && mUserProperties.size() > 0 ? mUserProperties : null).build() );
            }

        });
    }
}
