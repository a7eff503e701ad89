package com.pollfish.views;

import android.content.Context;
import android.webkit.WebView;

/** The WebView that shows a survey; FullscreenChromeClient drives its video playback. */
public class SurveyWebView extends WebView {

    public SurveyWebView(Context context) {
        super(context);
    }
}
