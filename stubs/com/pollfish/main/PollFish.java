/*
 * Stand-in for the survey SDK (an ad service not served here): keeps the survey and panel state
 * and calls the listeners. In debug mode (release mode off) a survey is present after initWith;
 * in release mode none is available. The person at the panel is acted by completeSurvey,
 * rejectSurvey and userNotEligible; setSurvey sets what the next survey is.
 */
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;
import com.pollfish.constants.UserProperties;
import com.pollfish.interfaces.PollfishClosedListener;
import com.pollfish.interfaces.PollfishOpenedListener;
import com.pollfish.interfaces.PollfishSurveyCompletedListener;
import com.pollfish.interfaces.PollfishSurveyNotAvailableListener;
import com.pollfish.interfaces.PollfishSurveyReceivedListener;
import com.pollfish.interfaces.PollfishUserNotEligibleListener;
import com.pollfish.interfaces.PollfishUserRejectedSurveyListener;

import java.util.HashMap;
import java.util.Map;

public class PollFish {

    private static Params params;
    private static boolean present;
    private static boolean panelOpen;
    private static boolean surveyPlayful;
    private static int surveyPrice;
    private static Map<String, String> attributes = new HashMap<>();

    public static void initWith(Activity activity, Params p) {
        params = p;
        panelOpen = false;
        // Unlike the Pollfish SDK, which serves live surveys in release mode whenever its servers
        // have one for the user, this stub never makes a survey present in release mode.
        present = !p.releaseMode;
        if (present) {
            // Here the received or not-available listener runs synchronously inside initWith,
            // while the real SDK reports only after its network request answers, so callbacks
            // arrive later there.
            if (p.received != null) p.received.onPollfishSurveyReceived(surveyPlayful, surveyPrice);
        } else if (p.notAvailable != null) {
            p.notAvailable.onPollfishSurveyNotAvailable();
        }
    }

    public static void show() {
        if (!present || panelOpen) return;
        panelOpen = true;
        if (params.opened != null) params.opened.onPollfishOpened();
    }

    public static void hide() {
        if (!panelOpen) return;
        panelOpen = false;
        if (params.closed != null) params.closed.onPollfishClosed();
    }

    public static boolean isPollfishPresent() {
        return present;
    }

    public static boolean isPollfishPanelOpen() {
        return panelOpen;
    }

    public static void setAttributesMap(Map<String, String> map) {
        attributes = new HashMap<>(map);
    }

    public static Map<String, String> getAttributes() {
        return attributes;
    }

    public static Params getParams() {
        return params;
    }

    /** The next survey the stand-in hands out. */
    public static void setSurvey(boolean playful, int price) {
        surveyPlayful = playful;
        surveyPrice = price;
    }

    public static void completeSurvey() {
        if (!panelOpen) return;
        present = false;
        if (params.completed != null) params.completed.onPollfishSurveyCompleted(surveyPlayful, surveyPrice);
        hide();
    }

    public static void rejectSurvey() {
        if (!panelOpen) return;
        present = false;
        if (params.rejected != null) params.rejected.onUserRejectedSurvey();
        hide();
    }

    public static void userNotEligible() {
        if (!panelOpen) return;
        present = false;
        if (params.notEligible != null) params.notEligible.onUserNotEligible();
        hide();
    }

    public static class Params {
        public final String apiKey;
        public Position position;
        public int padding;
        public String requestUUID;
        public boolean releaseMode;
        public boolean customMode;
        public UserProperties userProperties;
        PollfishSurveyReceivedListener received;
        PollfishSurveyCompletedListener completed;
        PollfishSurveyNotAvailableListener notAvailable;
        PollfishUserRejectedSurveyListener rejected;
        PollfishUserNotEligibleListener notEligible;
        PollfishOpenedListener opened;
        PollfishClosedListener closed;

        Params(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    public static class ParamsBuilder {
        private final Params p;

        public ParamsBuilder(String apiKey) {
            p = new Params(apiKey);
        }

        public ParamsBuilder indicatorPosition(Position position) { p.position = position; return this; }
        public ParamsBuilder indicatorPadding(int padding) { p.padding = padding; return this; }
        public ParamsBuilder requestUUID(String uuid) { p.requestUUID = uuid; return this; }
        public ParamsBuilder releaseMode(boolean releaseMode) { p.releaseMode = releaseMode; return this; }
        public ParamsBuilder customMode(boolean customMode) { p.customMode = customMode; return this; }
        public ParamsBuilder userProperties(UserProperties properties) { p.userProperties = properties; return this; }
        public ParamsBuilder pollfishSurveyReceivedListener(PollfishSurveyReceivedListener l) { p.received = l; return this; }
        public ParamsBuilder pollfishSurveyCompletedListener(PollfishSurveyCompletedListener l) { p.completed = l; return this; }
        public ParamsBuilder pollfishSurveyNotAvailableListener(PollfishSurveyNotAvailableListener l) { p.notAvailable = l; return this; }
        public ParamsBuilder pollfishUserRejectedSurveyListener(PollfishUserRejectedSurveyListener l) { p.rejected = l; return this; }
        public ParamsBuilder pollfishUserNotEligibleListener(PollfishUserNotEligibleListener l) { p.notEligible = l; return this; }
        public ParamsBuilder pollfishOpenedListener(PollfishOpenedListener l) { p.opened = l; return this; }
        public ParamsBuilder pollfishClosedListener(PollfishClosedListener l) { p.closed = l; return this; }

        public Params build() {
            return p;
        }
    }
}
