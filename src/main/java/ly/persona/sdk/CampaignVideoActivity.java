/*
 * Plays a campaign's video on a SurfaceView with a sound toggle, close button and countdown, then
 * swaps to the inherited web view once playback ends or is skipped. setupLayout builds the views
 * and registers a surface callback, and the MediaPlayer is only created in surfaceCreated, once a
 * surface exists. The completion and error listeners, lifecycle methods and skip move the state
 * field between PLAYING, PAUSED and COMPLETED. A ProgressTask polls the player and feeds
 * updateProgress, which drives the countdown, progress bar and, for interstitials, the close
 * button. JavaScript replay requests are handed to a Handler so the restart runs outside the
 * bridge thread.
 */
package ly.persona.sdk;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.UrlUtils;

public class CampaignVideoActivity extends CampaignPlayableActivity {

	private RelativeLayout container;
	private SurfaceView surfaceView;
	
	private ImageView soundIcon;

	/**
	 * Values for the state field; surfaceCreated, onBackPressed, onResume and the handler branch
	 * on them.
	 */
	private final int STATE_STARTED = 1;
	private final int STATE_PREPARING = 2;
	private final int STATE_PLAYING = 3;
	private final int STATE_PAUSED = 4;
	private final int STATE_COMPLETED = 5;

	/** Sound is on by default. */
	private boolean soundOn = true;

	// player state
	private int state;
	/**
	 * Null until surfaceCreated or the error listener builds one; released and cleared in
	 * onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Last holder given to a surface callback; the error listener reuses it to build a replacement
	 * player.
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * Position in milliseconds saved by onPause; new players seek to it, and zero marks a first
	 * start that counts an impression.
	 */
	private int pausedTime;

	@Override
	protected void setupLayout(RelativeLayout content, Bundle savedInstanceState) {
		updateDimensions();
		state = STATE_STARTED;
		addVideoViews(content);
		setupWebView(content);
		// setupSurfaceCallback reads surfaceView, so it must follow addVideoViews.
		setupSurfaceCallback();
		getCampaignAd().onActivityStarted();
	}
	
	@Override
	protected void setupWebView(RelativeLayout content) {
		super.setupWebView(content);
		// Kept hidden while the video plays; completion, skip or a recreated surface after
		// completion make it visible.
		webView.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void loadContent() {
		loadHtmlWithBase();
	}

	private void addVideoViews(RelativeLayout content) {
		container = new RelativeLayout(getApplicationContext());
		container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		surfaceView = new SurfaceView(getApplicationContext());
		RelativeLayout.LayoutParams surfaceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		surfaceParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		container.addView(surfaceView, surfaceParams);

		soundIcon = new ImageView(getApplicationContext());
		RelativeLayout.LayoutParams soundParams = new RelativeLayout.LayoutParams(iconWidth, iconHeight);		
		soundParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		soundParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		// Margins are raw pixels, 20 from the right and bottom edges.
		soundParams.setMargins(0, 0, 20, 20);

		soundIcon.setImageResource(R.drawable.sound_on);
		soundIcon.setOnClickListener(soundToggleListener);
		container.addView(soundIcon, soundParams);
		
		addCloseAndCountdownViews(container);
		// For interstitials updateProgress reveals close once defaultDuration seconds have played.
		setCloseVisible(false);

		content.addView(container);
	}

	/**
	 * The surface can be created again after returning from the background, so surfaceCreated
	 * branches on state: a paused player only gets its listeners back, a completed one shows the
	 * web view, and with no player a new one is created, started and tracked.
	 */
	private void setupSurfaceCallback() {
		SurfaceHolder holder = surfaceView.getHolder();
		holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				try {
					Logger.logDebug("surfaceCreated");

					surfaceHolder = holder;

					if (getCampaignAd().getVideoUri() != null) {
						if (state == STATE_PAUSED && mediaPlayer != null) {
							mediaPlayer.setOnCompletionListener(completionListener);
							mediaPlayer.setOnErrorListener(errorListener);
							mediaPlayer.setScreenOnWhilePlaying(true);
						} else if(state == STATE_COMPLETED) {
							container.setVisibility(View.GONE);
							webView.setVisibility(View.VISIBLE);
						} else if (mediaPlayer == null) {
							// MediaPlayer.create returns null on failure, in which case nothing
							// starts and state is left as it was.
							mediaPlayer = createMediaPlayer(surfaceHolder);

							if (mediaPlayer != null) {
								mediaPlayer.setOnErrorListener(errorListener);
								mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);

								Logger.logDebug("media player " + mediaPlayer);
								
								mediaPlayer.setOnCompletionListener(completionListener);
								mediaPlayer.start();
								// Seeking after start resumes a rebuilt player at the saved
								// position; on a first start pausedTime is 0.
								mediaPlayer.seekTo(pausedTime);
								
								// Interstitials count down a fixed defaultDuration in seconds,
								// others the whole video in milliseconds, matching the units
								// updateProgress writes; the bar starts full and counts down.
								if(getCampaignAd().isInterstitial()){
									progressBar.setMaxProgress(defaultDuration);
								} else {
									progressBar.setMaxProgress(mediaPlayer.getDuration());
								}								
								progressBar.setProgress(progressBar.getMaxProgress());
								
								state = STATE_PLAYING;
								startProgressTask();

								// Only a start from position zero counts as a new impression, so a
								// player rebuilt after a pause does not report another.
								if (pausedTime == 0) {
									startImpression();
								}
							}
						}
					} else {
						getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, "video file is missed"));
						finish();
					}
				} catch (Throwable e) {
					getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, e));
					finish();
				}
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// Pointing the player at the new holder keeps rendering on the current surface;
				// surfaceDestroyed detaches it but keeps the player.
				surfaceHolder = holder;

				if (mediaPlayer != null) {
					mediaPlayer.setDisplay(surfaceHolder);
				}

				Logger.logDebug("surfaceChanged!");
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				if (mediaPlayer != null) {
					mediaPlayer.setDisplay(null);
				}

				Logger.logDebug("surfaceDestroyed");
			}
		});
	}

	/**
	 * Overridable; must return a player bound to the holder, or null.
	 */
	protected MediaPlayer createMediaPlayer(SurfaceHolder surfaceHolder) {
		return  MediaPlayer.create(this, getCampaignAd().getVideoUri(), surfaceHolder);
	}

	private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			resizeVideoView();
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resizeVideoView();
	}

	/**
	 * Fits the surface to the screen. When screen and video orientation match, the surface takes
	 * the screen's own size; otherwise the video is letterboxed by its ratio. Example: a 1920x1080
	 * landscape screen with a 1080x1920 video gives videoRatio 0.5625, below screenRatio of about
	 * 1.78, so height 1080 and width 607.
	 */
	private void resizeVideoView() {		
		if (mediaPlayer != null) {			
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int h = getWindowManager().getDefaultDisplay().getHeight();

			float screenRatio = (float) w / h;
			float videoRatio = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();

			int screenOrientation = UrlUtils.getScreenOrientation(this);
			// 1 = portrait, 2 = landscape
			int videoOrientation = mediaPlayer.getVideoHeight() > mediaPlayer.getVideoWidth() ? 1 : 2;			
			
			ViewGroup.LayoutParams params = surfaceView.getLayoutParams();
			
			if(screenOrientation == videoOrientation){				
				if(videoOrientation == 1){
					params.height = h;
					params.width = (int) (screenRatio * params.height);
				} else {
					params.width = w;
					params.height = (int) (params.width / screenRatio);
				}
			} else {
				if (videoRatio > screenRatio) {
					params.width = w;
					params.height = (int) (w / videoRatio);
				} else {
					params.width = (int) (h * videoRatio);
					params.height = h;
				}
			}

			surfaceView.setLayoutParams(params);
		}
	}	

	@Override
	protected void onPause() {
		super.onPause();
		try {
			// Position is saved only while actually playing, so a completed player keeps its
			// COMPLETED state and onResume leaves it alone.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				pausedTime = mediaPlayer.getCurrentPosition();
				Logger.logDebug("onPause pausedTime: " + pausedTime);
				state = STATE_PAUSED;
			}
		} catch (Throwable e) {
			PersonaManager.getInstance().client.reportError(e, "Error on media player pausing");
			getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, e));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a PAUSED player resumes, so a finished video keeps showing the web view on return.
		if (mediaPlayer != null && state == STATE_PAUSED) {
			try {
				resumePlayback();				
			} catch (Throwable e) {
				PersonaManager.getInstance().client.reportError(e, "Error on media player resuming");
				getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, e));
			}
		}
	}
	
	/**
	 * A new progress task is needed because the previous one exits as soon as the player stops
	 * playing.
	 */
	protected void resumePlayback(){
		container.setVisibility(View.VISIBLE);
		
		if (webView != null) {
			webView.setVisibility(View.GONE);
		}
		
		if (mediaPlayer != null) {
			mediaPlayer.start();
			state = STATE_PLAYING;
			startProgressTask();
			Logger.logDebug("onResume pausedTime: " + pausedTime);
			updateProgress();			
		}
	}
	
	@Override
	protected void onDestroy() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back closes only once close is visible and the video is running, finishes after
		// completion, and is otherwise ignored, so it cannot skip early.
		if(closeButton.getVisibility() == View.VISIBLE && (state == STATE_PLAYING || state == STATE_PAUSED)){
			onCloseClicked();
		} else if(state == STATE_COMPLETED){
			finish();
		}
	}

	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			Logger.logDebug("Completion!  state =" + state);
			container.setVisibility(View.GONE);
			if (webView != null) {
				webView.setVisibility(View.VISIBLE);
			}
			// Reporting only on the transition into COMPLETED keeps one finish report per run.
			if(state != STATE_COMPLETED)reportFinished();
			state = STATE_COMPLETED;
		}
	};

	private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			try {
				Logger.logDebug(String.format("Media player Type(%s%s)", what, extra));
				// The failed player is reset, released and replaced by a new one resumed at
				// pausedTime. Returning true marks the error handled, so MediaPlayer does not also
				// fire the completion listener.
				mediaPlayer.reset();
				mediaPlayer.release();

				Logger.logDebug("media player " + mp);

				// The replacement player continues playback, so the video view is shown again.
				container.setVisibility(View.VISIBLE);
				if (webView != null) {
					webView.setVisibility(View.GONE);
				}

				// If creation returns null, state is unchanged and no progress task runs.
				mediaPlayer = createMediaPlayer(surfaceHolder);

				if (mediaPlayer != null) {
					mediaPlayer.setOnCompletionListener(completionListener);
					mediaPlayer.setOnErrorListener(errorListener);
					mediaPlayer.start();
					mediaPlayer.seekTo(pausedTime);
					state = STATE_PLAYING;
					startProgressTask();

					Logger.logDebug("Resuming media player at:" + pausedTime);
					updateProgress();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, e));
				finish();
			}
			return true;
		}
	};
	

	private View.OnClickListener soundToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The toggle acts only while playing; volume 0 mutes both channels, 1 restores full
			// volume, and the icon follows soundOn.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				if(soundOn){
					mediaPlayer.setVolume(0, 0);
					soundOn = false;
					soundIcon.setImageResource(R.drawable.sound_off);
				} else {
					mediaPlayer.setVolume(1, 1);
					soundOn = true;
					soundIcon.setImageResource(R.drawable.sound_on);
				}
			}
		}
	};

	/**
	 * Skips the video. The player is paused, not stopped, so it stays prepared for replay.
	 */
	@Override
	protected void onCloseClicked() {
		// A click when not playing does nothing, so a finish is never reported twice for one run.
		if(mediaPlayer != null && mediaPlayer.isPlaying()){
			mediaPlayer.pause();
			Logger.logDebug("SKIP!  state =" + state);
			container.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);
			state = STATE_COMPLETED; 
			reportFinished();
		}
	}

	/**
	 * Handles replay requests on the handler's thread rather than the JavaScript bridge thread. It
	 * always shows the video view but restarts the player only after completion, seeking to 1 ms
	 * to start over.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			webView.setVisibility(View.GONE);
			container.setVisibility(View.VISIBLE);
			if(mediaPlayer != null && state == STATE_COMPLETED){
				try{
					mediaPlayer.start();
					mediaPlayer.seekTo(1);
					startProgressTask();
					state = STATE_PLAYING;
				}catch (Throwable t){	
					PersonaManager.getInstance().client.reportError(t, "Error with media player");
					getCampaignAd().onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL, t));
				}
			}
		}
	};

	@Override
	@JavascriptInterface
	public void replay() {
		// The handler ignores the message code; any message triggers a replay.
		handler.sendEmptyMessage(1);
	}

	@Override
	@JavascriptInterface
	public void reportFinished() {	
		getCampaignAd().reportImpressionFinished(getCampaignAd().getImpressionId());
	}	
	
	/**
	 * Each call starts a fresh AsyncTask, which ends by itself once the player stops, so every
	 * restart of playback calls this again.
	 */
	protected void startProgressTask() {
		ProgressTask task = new ProgressTask();
		task.execute();
	}

	/**
	 * Dereferences mediaPlayer unchecked, so callers must hold a player. For an interstitial with
	 * defaultDuration 5 and 3 s played, the countdown shows 2 and close stays hidden; from 5 s
	 * close appears and the countdown hides, and seeking back below 5 reverses that.
	 */
	private void updateProgress() {
		if (mediaPlayer.isPlaying()) {
			int dur = mediaPlayer.getDuration() / 1000;
			int time = mediaPlayer.getCurrentPosition() / 1000;

			if(getCampaignAd().isInterstitial()){
				if(time >= defaultDuration && closeButton.getVisibility() == View.GONE){
					setCloseVisible(true);	
					countdownText.setVisibility(View.GONE);
				} else if(time < defaultDuration && closeButton.getVisibility() == View.VISIBLE) {
					setCloseVisible(false);
					countdownText.setVisibility(View.VISIBLE);
				}
				
				// Past defaultDuration the text and bar stop updating, so they stay at zero
				// instead of going negative.
				if(time <= defaultDuration){				
					countdownText.setText(String.valueOf(defaultDuration - time));
					progressBar.setProgress(defaultDuration-time);
				}
			} else {
				countdownText.setText(String.valueOf(dur - time));
				progressBar.setProgress(progressBar.getMaxProgress() - mediaPlayer.getCurrentPosition());
			}
		}
	}

	/**
	 * Polls the player off the UI thread every 250 ms and publishes each time, refreshing the
	 * countdown about four times a second; it exits when the player stops, passes its duration or
	 * the field is cleared, and any player exception ends the loop.
	 */
	private class ProgressTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Each restart begins with close hidden for interstitials until defaultDuration is
			// reached again.
			if(getCampaignAd().isInterstitial()){
				setCloseVisible(false);					
			}	
			
			countdownText.setVisibility(View.VISIBLE);
		}
		

		@Override
		protected String doInBackground(String... args) {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				try {
					while (mediaPlayer != null && mediaPlayer.getCurrentPosition() <= mediaPlayer.getDuration() && mediaPlayer.isPlaying()) {
						publishProgress();
						Thread.sleep(250);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		protected void onProgressUpdate(String... args) {
			super.onProgressUpdate(args);
			try {			
				updateProgress();
			} catch (Throwable e) {
				PersonaManager.getInstance().client.reportError(e, "Error with timer of video");				
			}
		}
	}
}
