/*
 * A WebChromeClient for a survey WebView that moves HTML5 fullscreen video into a container added
 * to contentContainer. While fullscreen it locks the activity's orientation, and on exit restores
 * the orientation captured at construction. It registers itself on the video's VideoView so the
 * loading view hides once the video is prepared and fullscreen closes when playback completes.
 * onShowCustomView and onHideCustomView switch the shared inFullscreen, fullscreenContainer and
 * customViewCallback state, and exitFullscreen leaves through the same path. Separately,
 * onJsPrompt acts as a JavaScript bridge: prefixed prompts carry a JSON call that is dispatched by
 * reflection to jsTarget, and the result or error is returned through the prompt.
 */
package com.pollfish.views;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullscreenChromeClient extends WebChromeClient implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
    private ViewGroup contentContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    private View loadingView;
    private SurveyWebView webView;

    private FrameLayout fullscreenContainer;
    private boolean inFullscreen;
    private VideoView videoView;
    /**
     * Held weakly, so getActivity can return null once the activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    // -2 means no orientation was captured
    private int originalOrientation = -2;

    /**
     * The bridge stays off until setJsBridge enables it, and onJsPrompt ignores every prompt while
     * it is off.
     */
    private Object jsTarget;
    private String bridgePrefix;
    private boolean bridgeEnabled = false;

    private FullscreenListener fullscreenListener;
    /**
     * White doubles as "no custom colour": onShowCustomView paints the fullscreen container only
     * when this value differs from white.
     */
    private int backgroundColor = Color.WHITE;

    /**
     * Leaves every view null and originalOrientation at -2, so this instance never changes the
     * orientation.
     */
    public FullscreenChromeClient()
    {

    }

    public FullscreenChromeClient(Activity activity, ViewGroup contentContainer, View loadingView, SurveyWebView webView)
    {
        this.contentContainer = contentContainer;
        this.loadingView = loadingView;
        this.webView = webView;

        this.inFullscreen = false;
        this.activityRef = new WeakReference<>(activity);
        // Captured once at construction. With a null activity it stays -2 and the orientation is
        // never touched.
        if (activity != null) {
            this.originalOrientation = activity.getRequestedOrientation();
        }
    }

    public void setFullscreenListener(FullscreenListener fullscreenListener)
    {
        this.fullscreenListener = fullscreenListener;
    }

    public void setJsBridge(Object jsTarget, String bridgePrefix, boolean bridgeEnabled)
    {
        this.jsTarget = jsTarget;
        this.bridgePrefix = bridgePrefix;
        this.bridgeEnabled = bridgeEnabled;
    }

    public void setLoadingBackgroundColor(String hexColor)
    {
        if (this.loadingView != null)
            try {
                // An unparsable string such as "blue-ish" throws. The view then falls back to
                // white, while backgroundColor keeps its previous value.
                this.backgroundColor = Color.parseColor(hexColor);
                this.loadingView.setBackgroundColor(this.backgroundColor);
            } catch (Exception e) {
                this.loadingView.setBackgroundColor(Color.WHITE);
            }
    }

    public boolean isInFullscreen() {
        return this.inFullscreen;
    }

    public Activity getActivity() {
        return this.activityRef != null ? this.activityRef.get() : null;
    }

    /**
     * Returns true when it closed a fullscreen view and false when none was showing.
     */
    public boolean exitFullscreen()
    {
        if (this.inFullscreen) {
            onHideCustomView();
            return true;
        }

        return false;
    }

    /**
     * Called while a video is loading: it shows loadingView and runs a playVideo script in the
     * page. Without a loading view it uses the default.
     */
    public View getVideoLoadingProgressView()
    {
        if (this.loadingView != null)
        {
            this.loadingView.setVisibility(View.VISIBLE);

            if (this.webView != null) {
                this.webView.loadUrl("javascript:Pollfish.mobile.interface.playVideo();");
            }

            return this.loadingView;
        }

        return super.getVideoLoadingProgressView();
    }

    public void onCompletion(MediaPlayer mediaPlayer)
    {
        onHideCustomView();
    }

    /**
     * Returning false marks the error as unhandled, so by the MediaPlayer contract onCompletion
     * then runs and closes fullscreen.
     */
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        return false;
    }

    public void onHideCustomView()
    {
        // The orientation is restored even when fullscreen is not active. This needs API 18 or
        // later and a live activity.
        if (this.originalOrientation != -2)
        {
            Activity activity = getActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && activity != null)
                activity.setRequestedOrientation(this.originalOrientation);
        }

        if (this.inFullscreen)
        {
            // Playback is paused, stopped and suspended before its container is removed.
            if (this.videoView != null)
            {
                this.videoView.pause();
                this.videoView.stopPlayback();
                this.videoView.suspend();
            }

            this.contentContainer.removeView(this.fullscreenContainer);
            this.contentContainer.requestFocus();
            // Callbacks whose class name contains ".chromium." are not notified. Every other
            // callback is.
            if ((this.customViewCallback != null) && (!this.customViewCallback.getClass().getName().contains(".chromium.")))
                this.customViewCallback.onCustomViewHidden();
            // Resetting the state makes a repeated call do nothing beyond restoring the
            // orientation.
            this.inFullscreen = false;
            this.fullscreenContainer = null;
            this.customViewCallback = null;

            if (this.fullscreenListener != null)
                this.fullscreenListener.onFullscreenChanged(false);
        }
    }

    /**
     * Returns false, so the WebView handles the prompt normally, when the bridge is off or the
     * message lacks the prefix. For example, with prefix "bridge:" the message
     * bridge:{"name":"getId","args":[1,"x"]} calls getId("1","x"). Every argument is converted to
     * a String by toString, so target methods need String parameters in matching number.
     */
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
    {
        if (!this.bridgeEnabled)
            return false;

        if ((TextUtils.isEmpty(message)) || (!message.startsWith(this.bridgePrefix)))
            return false;
        try
        {
            String jsonPayload = message.substring(this.bridgePrefix.length());
            JSONObject payload = new JSONObject(jsonPayload);
            String name = payload.getString("name");

            // getMethods lists public methods, including inherited ones. The first method with the
            // annotation and a matching name wins. If none matches, the loop ends and false is
            // returned.
            for (Method method : this.jsTarget.getClass().getMethods())
            {
                if (method.isAnnotationPresent(JavascriptInterface.class) && method.getName().equals(name))
                {
                    JSONArray jsonArgs = payload.getJSONArray("args");
                    Object[] args = new Object[jsonArgs.length()];

                    for (int i = 0; i < jsonArgs.length(); i++)
                    {
                        args[i] = jsonArgs.get(i).toString();
                    }

                    // A mismatch in argument count or type raises IllegalArgumentException, which
                    // is caught below.
                    Object resultObject = method.invoke(this.jsTarget, args);
                    JSONObject wrapped = new JSONObject();
                    // With a null result, org.json's put removes the key, so the confirmed text is
                    // "{}".
                    wrapped.put("result", resultObject);
                    result.confirm(wrapped.toString());
                    return true;
                }
            }
        } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException | JSONException e) {
            // Exceptions thrown inside the target are unwrapped to their cause. The error is sent
            // as {"error":"..."} with its text quoted, and true is returned so the prompt is
            // consumed.
            Throwable error = e instanceof InvocationTargetException ? e.getCause() : e;
            result.confirm("{\"error\":" + JSONObject.quote(String.valueOf(error)) + "}");
            return true;
        }
        return false;
    }

    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // Hides the loading view once the video is ready to play.
        if (this.loadingView != null)
            this.loadingView.setVisibility(View.GONE);
    }

    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback)
    {
        // The requested orientation is ignored and handling is delegated to the two-argument form.
        onShowCustomView(view, callback);
    }

    @SuppressWarnings("deprecation")
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback)
    {
        // Views that are not a FrameLayout are ignored, and fullscreen is not entered.
        if (!(view instanceof FrameLayout))
            return;

        // A video wants to be shown
        FrameLayout frameLayout = (FrameLayout) view;
        // The focused child is read before the frame is reparented into contentContainer.
        View focusedChild = frameLayout.getFocusedChild();

        // Save video related variables
        this.inFullscreen = true;
        this.fullscreenContainer = frameLayout;
        this.customViewCallback = callback;

        // Only a non-white custom colour is applied, and any failure while painting is ignored.
        if (this.backgroundColor != Color.WHITE) {
            try {
                this.fullscreenContainer.setBackgroundColor(this.backgroundColor);
            } catch (Exception ignored) {
            }
        }

        // Add the video container to the view
        this.contentContainer.addView(this.fullscreenContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Finally show the custom view container
        this.fullscreenContainer.setFocusable(true);
        this.fullscreenContainer.setFocusableInTouchMode(true);
        this.fullscreenContainer.bringToFront();
        this.fullscreenContainer.requestFocus();

        // Locks the current orientation while fullscreen on API 18 or later. onHideCustomView
        // restores it.
        if (this.originalOrientation != -2)
        {
            Activity activity = getActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        }

        // A VideoView gets this client as its prepared, completion and error listener. Any other
        // focused child is only raised and given focus.
        if ((focusedChild instanceof VideoView))
        {
            this.videoView = ((VideoView) focusedChild);
            this.videoView.setOnPreparedListener(this);
            this.videoView.setOnCompletionListener(this);
            this.videoView.setOnErrorListener(this);
        }
        else
        {
            if (focusedChild != null) {
                focusedChild.bringToFront();
                focusedChild.requestFocus();
            }
        }

        if (this.fullscreenListener != null)
            this.fullscreenListener.onFullscreenChanged(true);
    }

    /**
     * Receives true after fullscreen is entered and false after it is left.
     */
    public interface FullscreenListener
    {
        void onFullscreenChanged(boolean inFullscreen);
    }
}
