/*
 * Callers fill a Params and store it in the launch Intent's extras with writeToBundle. onCreate
 * reads it back, builds the views in code and starts the VideoView once it is prepared. On the
 * main looper a self-reposting ticker drives the countdown, the close button and the completion
 * check until the endcap appears or the activity finishes. The completed flag and a non-null
 * endcap mark the phase, and close() picks its action from them. Pixels and endcap clicks are
 * posted to the Dispatcher, and click replies come back through the handler before any view is
 * touched.
 */
package com.obrorio.android.views.videocontainer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.obrorio.android.configuration.JsonMerger;
import com.obrorio.android.logging.Logger;
import com.obrorio.android.util.Dispatcher;
import com.obrorio.android.video.VideoConfig;
import com.obrorio.android.video.VideoController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a cached video offer full screen, then shows its endcap page.
 * <p>The placement id is the offer's vic, which fills the offer's URLs. Pixels go through the
 * VideoController: the progress pixel ("toi_url") when playing starts, the completion pixel
 * ("ck_url") once "completion_time" seconds have played or the video ended, and the cancel pixel
 * ("cn_url") when a skippable video is closed before that. While playing, the countdown shows
 * "cd_text" and the seconds left (when "use_cd"); a skippable video gets its close button after
 * "exit_delay" seconds. The endcap ("ec_url") closes with "close:"; any other link is a click,
 * sent through fireEndcapPixel to "ec_ck_url", and a "url" in its answer is opened.
 */
public class VideoContainerActivity extends Activity {
    /** The icon for the close button in the font the cache holds (FontAwesome's "times"). */
    private static final String CLOSE_ICON = "\uf00d";
    /**
     * Volatile so a value set by setController on any thread is seen by the readers. Each reader
     * copies it to a local, so a posted task uses that instance even if it is replaced meanwhile.
     */
    private static volatile VideoController controller;

    private final Logger logger = Logger.root().child(this);
    /**
     * Bound to the main looper, so the ticker and the endcap reply runnables touch views on the UI
     * thread even when the reply is posted from the Dispatcher.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Params params;
    private String vic;
    VideoView videoView;
    TextView countdown;
    TextView closeButton;
    WebView endcap;
    /**
     * Set by complete(); close() uses it to send a completed video on to the endcap instead of
     * firing the cancel pixel.
     */
    private boolean completed;

    /**
     * The controller pixels and endcap clicks go through; set by the SDK when it builds it.
     */
    public static void setController(VideoController videoController) {
        controller = videoController;
    }

    /**
     * What the player is given: the offer, its cached file and the font file ("" when none).
     */
    public static class Params {
        private String placementId;
        private boolean skippable;
        private String fontAwesomePath = "";
        private String videoPath;
        private VideoConfig videoConfig;

        public Params() {
        }

        public void setPlacementId(String placementId) {
            this.placementId = placementId;
        }

        public void setSkippable(boolean skippable) {
            this.skippable = skippable;
        }

        public void setFontAwesomePath(String fontAwesomePath) {
            this.fontAwesomePath = fontAwesomePath;
        }

        public void setVideoPath(String videoPath) {
            this.videoPath = videoPath;
        }

        public void setVideoConfig(VideoConfig videoConfig) {
            this.videoConfig = videoConfig;
        }

        /**
         * The config goes as its JSON: VideoConfig.toJson gives none.
         */
        public void writeToBundle(Bundle bundle) throws JSONException {
            // JSONObject.put with a null value removes the key, so a null placement id travels as
            // absent, and readFromBundle's optString turns it back into null.
            JSONObject json = new JSONObject()
                    .put("placement_id", placementId)
                    .put("skippable", skippable)
                    .put("font_awesome_path", fontAwesomePath)
                    .put("video_path", videoPath)
                    .put("video_config", videoConfig.json.toJson(null));
            // Everything travels as one string under "params", the key readFromBundle reads.
            bundle.putString("params", json.toString());
        }

        static Params readFromBundle(Bundle bundle) throws JSONException {
            JSONObject json = new JSONObject(bundle.getString("params"));
            Params params = new Params();
            params.placementId = json.optString("placement_id", null);
            // Only placement_id is optional. getBoolean and getString throw JSONException when
            // their key is missing, for example a null video path that put removed, and onCreate
            // turns that into finish().
            params.skippable = json.getBoolean("skippable");
            params.fontAwesomePath = json.getString("font_awesome_path");
            params.videoPath = json.getString("video_path");
            params.videoConfig = new VideoConfig(new JsonMerger(json.getJSONObject("video_config")));
            return params;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Missing extras make bundle.getString throw a NullPointerException, and bad JSON
            // throws a JSONException. Catching Exception sends both to finish() before any view is
            // built.
            params = Params.readFromBundle(getIntent().getExtras());
        } catch (Exception e) {
            logger.warn("no video params");
            logger.logException(e);
            finish();
            return;
        }
        vic = params.placementId;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        countdown = new TextView(this);
        countdown.setTextColor(Color.WHITE);
        root.addView(countdown, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        closeButton = new TextView(this);
        closeButton.setTextColor(Color.WHITE);
        closeButton.setTextSize(24);
        closeButton.setText("X");
        // The plain "X" stays when no font path is given. If createFromFile throws,
        // setText(CLOSE_ICON) is skipped, so the icon is never drawn in a fallback typeface.
        if (params.fontAwesomePath.length() > 0) {
            try {
                closeButton.setTypeface(Typeface.createFromFile(params.fontAwesomePath));
                closeButton.setText(CLOSE_ICON);
            } catch (RuntimeException e) {
                logger.warn("font not usable: " + e.getMessage());
            }
        }
        // Hidden until the ticker reaches the exit delay of a skippable video, or until the endcap
        // is shown.
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        root.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.start();
                // The ticker is posted here rather than in onCreate, so it never reads the
                // position or duration before the player is prepared.
                firePixel(params.videoConfig.getThankYouUrl(vic), false);
                handler.post(ticker);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // complete() runs before showEndcap, so a video shorter than completion_time still
                // sends the completion pixel and sets completed.
                complete();
                showEndcap();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                logger.warn("video error " + what + " " + extra);
                finish();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, and no completion pixel or endcap follows.
                return true;
            }
        });
        // Preparation is asynchronous; nothing plays until onPrepared fires.
        videoView.setVideoPath(params.videoPath);
    }

    /**
     * Once a second while playing: countdown, close button, completion time.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself, so this return ends the loop once the endcap exists or
            // the activity is finishing.
            if (endcap != null || isFinishing()) {
                return;
            }
            int position = videoView.getCurrentPosition();
            VideoConfig config = params.videoConfig;
            // A negative completion_time turns the check off. Otherwise seconds are compared as
            // milliseconds: 15 becomes 15000, and complete() runs when the position reaches it.
            if (config.getCompletionTime() >= 0 && position >= config.getCompletionTime() * 1000) {
                complete();
            }
            // Skipped while getDuration is not positive, that is, until the player knows the
            // length.
            if (config.isCdEnabled() && videoView.getDuration() > 0) {
                // Seconds left are rounded up. Duration 30000 and position 28500 give (1500 + 999)
                // / 1000 = 2. The max keeps a position past the duration from showing a negative
                // count.
                int left = Math.max(0, (videoView.getDuration() - position + 999) / 1000);
                countdown.setText(config.getCdText() + " " + left);
            }
            // A negative exit_delay counts as 0, so the button appears on the first tick. With
            // exit_delay 5 it appears once the position reaches 5000. Non-skippable videos never
            // get it here.
            if (params.skippable && position >= Math.max(0, config.getExitDelay()) * 1000) {
                closeButton.setVisibility(View.VISIBLE);
            }
            // Rescheduled at a fixed 1000 ms. Every decision uses the player's position, so a late
            // tick only postpones the updates.
            handler.postDelayed(this, 1000);
        }
    };

    private void complete() {
        // The flag is set before firePixel, so close() treats the video as completed even when the
        // pixel is dropped.
        completed = true;
        firePixel(params.videoConfig.getCheckUrl(vic), true);
    }

    private void firePixel(final String url, final boolean completion) {
        // An empty URL, or no controller yet, drops the pixel silently. The URL getters must not
        // return null, since length() is called on the result.
        if (url.length() == 0 || controller == null) {
            return;
        }
        final VideoController videoController = controller;
        Dispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The flag only picks the controller method. The cancel pixel from close() passes
                // false, so it goes through fireProgressPixel like the start pixel.
                if (completion) {
                    videoController.fireCompletionPixel(url);
                } else {
                    videoController.fireProgressPixel(url);
                }
            }
        });
    }

    void showEndcap() {
        // Reached from both the completion listener and close(), so a second call returns here
        // instead of building a second WebView.
        if (endcap != null) {
            return;
        }
        // The ticker is removed before playback stops, so no tick runs against the stopped player.
        handler.removeCallbacks(ticker);
        videoView.stopPlayback();
        videoView.setVisibility(View.GONE);
        countdown.setVisibility(View.GONE);
        endcap = new WebView(this);
        endcap.getSettings().setJavaScriptEnabled(true);
        endcap.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // onEndcapLink always returns true, so the WebView never follows a link itself;
                // every navigation it reports becomes either a close or a click.
                return onEndcapLink(request.getUrl().toString());
            }
        });
        ((ViewGroup) closeButton.getParent()).addView(endcap, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Index 0 in the addView above puts the page beneath the close button. The button is shown
        // even for a non-skippable video, since close() now simply finishes.
        closeButton.setVisibility(View.VISIBLE);
        endcap.loadUrl(params.videoConfig.getEndcapUrl(vic));
    }

    boolean onEndcapLink(String link) {
        // A "close:" link finishes without any pixel or request.
        if (link.startsWith("close:")) {
            finish();
            return true;
        }
        final String url = params.videoConfig.getEndcapClickUrl(vic);
        final VideoController videoController = controller;
        // Without a controller or a click URL the click cannot be reported, so the activity just
        // closes.
        if (videoController == null || url.length() == 0) {
            finish();
            return true;
        }
        // The request runs on the Dispatcher. Its reply comes back through the main-thread
        // handler, because openClickTarget starts an activity and finishes this one.
        Dispatcher.getInstance().post(new Runnable() {
            @Override
            public void run() {
                videoController.fireEndcapPixel(url, new VideoController.JsonCallback() {
                    @Override
                    public void onResponse(final JSONObject response) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                openClickTarget(response.optString("url", ""));
                            }
                        });
                    }
                });
            }
        });
        // Returned while the request is still pending, so the page stays where it is until the
        // reply arrives.
        return true;
    }

    private void openClickTarget(String url) {
        // An empty or absent "url" in the reply just closes. An ActivityNotFoundException, which
        // is a RuntimeException, is logged, and finish() runs anyway.
        if (url.length() > 0) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException e) {
                logger.warn("cannot open " + url);
            }
        }
        finish();
    }

    /**
     * Close button or back: a video not played to its completion time is cancelled; one that was
     * goes on to the endcap, which closes.
     */
    void close() {
        // Checked in phase order: endcap showing, then video completed, then a skippable video
        // whose button is already visible. A back press that meets none of these, for example at 3
        // s with exit_delay 5, is ignored.
        if (endcap != null) {
            finish();
        } else if (completed) {
            showEndcap();
        } else if (params.skippable && closeButton.getVisibility() == View.VISIBLE) {
            firePixel(params.videoConfig.getCancelUrl(vic), false);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the activity by itself; close() decides.
        close();
    }

    @Override
    protected void onDestroy() {
        // Stops a pending tick from running after destroy; the WebView, if one was created, is
        // destroyed with the activity.
        handler.removeCallbacks(ticker);
        if (endcap != null) {
            endcap.destroy();
        }
        super.onDestroy();
    }
}
