/*
 * Shows a precached native ad's media as either an image or a looping or one-shot video inside an
 * inflated layout. setData settles the creative type to "image" or "video" and stores the data set
 * and config, and show() must come after it to branch on that type. Both setup paths wait for a
 * layout pass, then size the view to the media's aspect ratio through calculateViewSize. The
 * MediaPlayer taken from VideoView callbacks is shared state for play, pause, isPlaying and
 * muting, and it stays null until the first callback hands it over.
 */
package ly.persona.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;

import java.util.Locale;

import ly.persona.sdk.AdsResponse.PreCachedDataSet;
import ly.persona.sdk.model.NativeAdConfig;
import ly.persona.sdk.model.NativeDataSet;
import ly.persona.sdk.model.PersonaError;
import ly.persona.sdk.model.PersonaError.ErrorType;
import ly.persona.sdk.util.BitmapDecoder;

public final class MediaView extends FrameLayout {

    private NativeDataSet dataSet;
    /**
     * Default config so the mute listener has something to read before setData; setData replaces
     * it with the caller's object.
     */
    private NativeAdConfig adConfig = new NativeAdConfig();
    /**
     * Null until a prepared, completion or error callback delivers it, so play, pause, isPlaying
     * and setVideoMuted do nothing before then.
     */
    private MediaPlayer mediaPlayer;
    private VideoListener videoListener;
    /**
     * Makes onVideoFinished fire once per show; looping restarts do not fire it again, and reset
     * clears the flag.
     */
    private boolean completed;

    /**
     * Shared by the sound button and the click overlay. A tap before the player exists changes
     * nothing, because setVideoMuted updates the flag only when mediaPlayer is set.
     */
    private View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            setVideoMuted(!adConfig.isVideoMuted());
        }
    };


    private VideoView videoView;
    private View videoContainer;
    private ImageView imageView;
    private ImageView soundButton;
    private View videoClickView;

    public MediaView(@NonNull Context context) {
        this(context, null);
    }

    public MediaView(@NonNull Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // attachToRoot is true, so the returned root is this view and the lookups below search its
        // inflated children.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.pn_media_layout, this, true);
        imageView = rootView.findViewById(R.id.pn_media_image_view);
        videoView = rootView.findViewById(R.id.pn_media_video_view);
        videoContainer = rootView.findViewById(R.id.pn_video_container);
        soundButton = rootView.findViewById(R.id.pn_media_sound_button);
        videoClickView = rootView.findViewById(R.id.pn_video_click_view);
        soundButton.setOnClickListener(muteClickListener);
        videoClickView.setOnClickListener(muteClickListener);
    }


    /**
     * adConfig.getCreativeType() must be non-null or the first comparison throws. The passed
     * config is changed in place and kept by reference. Example: config "IMAGE" with data "video"
     * is first lowered to "image", then the image case sees the data's "video" and switches to
     * "video".
     */
    @SuppressLint("WrongConstant")
    public void setData(@NonNull NativeDataSet dataSet, NativeAdConfig adConfig) {
        //check creativeType
        String mediaCreativeType = adConfig.getCreativeType();
        String dataCreativeType = dataSet.getCreativeType();

        // Any creative type other than video or image, compared case-insensitively, falls back to
        // video. This runs before the switch, which matches exact lowercase strings, so a value
        // such as "Image" is lowered first.
        if(!mediaCreativeType.equalsIgnoreCase("video") && !mediaCreativeType.equalsIgnoreCase("image")){
            adConfig.setCreativeType("video");
        } else {
            adConfig.setCreativeType(mediaCreativeType.toLowerCase(Locale.US));
        }

        // A non-empty creative type on the data set takes precedence over the configured one.
        switch (adConfig.getCreativeType()){
            case "image":{
                if(!TextUtils.isEmpty(dataCreativeType) && dataCreativeType.equalsIgnoreCase("video")){
                    adConfig.setCreativeType("video");
                }
                break;
            }
            case "video":{
                if(!TextUtils.isEmpty(dataCreativeType) && dataCreativeType.equalsIgnoreCase("image")){
                    adConfig.setCreativeType("image");
                }
                break;
            }
        }

        this.dataSet = dataSet;
        this.adConfig = adConfig;
        log("setData setCreativeType: " + this.adConfig.getCreativeType());

    }

    /**
     * Data that is not a PreCachedDataSet, including null, is ignored without any report. reset
     * runs before setup so a previous image is cleared and a previous video is paused at its
     * start.
     */
    public void show() {
        if(dataSet==null || !(dataSet instanceof PreCachedDataSet)){
            return;
        }
        if (dataSet.isPreCached()) {
            log("showView");
            reset();
            // After setData the type is "image" or "video", so exactly one setup path runs.
            switch (adConfig.getCreativeType()) {
                case "video": {
                    setupVideo();
                    break;
                }
                case "image": {
                    setupImage();
                    break;
                }
            }
        } else {
            // The failure goes to the NativeAd registered under this data set's placement id, and
            // nothing is drawn.
            NativeAd.get(dataSet.getPlacementId())
                    .onFailed(PersonaError.create(ErrorType.ERROR_INTERNAL,
                    "data set is not precached for MediaView, please precache it before showing the ad"));
        }
    }

    private void setupImage() {
        final String imagePath = dataSet.getImageFilePath();
        log("setupImage() data.getImageFilePath(): " + imagePath);
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        videoContainer.setVisibility(View.GONE);
        // Sizing waits for layout because calculateViewSize reads getWidth and getHeight, which
        // are zero before measurement. The listener stays registered until a non-zero size comes
        // out, so a failed or zero-sized pass is retried on the next layout.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int viewHeight = 0;
                int viewWidth = 0;
                try {
                    // The stored path may be a URI string; getPath yields the file path the
                    // decoder reads.
                    String pathFromUri = Uri.parse(imagePath).getPath();
                    // Only outWidth and outHeight are used here as the source size; the same
                    // options object is handed back to decodeSampled.
                    BitmapFactory.Options options = BitmapDecoder.readBounds(pathFromUri);
                    //get the original size
                    int height = options.outHeight;
                    int width = options.outWidth;

                    //fit the image into the view keeping its aspect ratio
                    int[] calculateSize = calculateViewSize(width, height);
                    viewWidth =calculateSize[0];
                    viewHeight = calculateSize[1];
                    // Decodes against the fitted target size, which the layout params then force
                    // onto the image view.
                    Bitmap bitmap = BitmapDecoder.decodeSampled(options,pathFromUri, viewWidth, viewHeight);
                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                    layoutParams.width = viewWidth;
                    layoutParams.height = viewHeight;
                    imageView.setLayoutParams(layoutParams);
                    imageView.setImageBitmap(bitmap);
                }catch (Throwable e){
                    e.printStackTrace();
                }
                // A zero size means the view was not measured yet or decoding threw, so the
                // listener is kept for another try.
                if(viewWidth!=0 && viewHeight!=0){
                    // removeOnGlobalLayoutListener exists from API 16; older versions only have
                    // the deprecated name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        imageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }

        });
        log("setupImage");
    }


    private void setupVideo() {
        final String videoPath = dataSet.getVideoFilePath();
        log("setupVideo() data.getVideoFilePath(): " + videoPath);
        if (TextUtils.isEmpty(videoPath)) {
            return;
        }
        imageView.setVisibility(View.GONE);
        videoContainer.setVisibility(View.VISIBLE);
        videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int viewWidth = 0;
                int viewHeight = 0;
                try {
                    // Reads the video's own dimensions from its metadata. Missing values make
                    // Integer.parseInt throw, which the catch swallows, leaving the size at zero
                    // so the listener retries.
                    MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                    Uri uri=Uri.parse(videoPath);
                        metaRetriever.setDataSource(getContext(), uri);
                    String heightString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    String widthString = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    metaRetriever.release();

                    int height = Integer.parseInt(heightString);
                    int width = Integer.parseInt(widthString);
                    int[] viewSize = calculateViewSize(width, height);
                    viewWidth = viewSize[0];
                    viewHeight = viewSize[1];
                    log("setupVideo() viewHeight: " + viewHeight + " viewWidth: " + viewWidth);
                    // The fitted size is applied centered; the requestLayout calls make the video
                    // view, sound button and this view lay out again with it.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            viewWidth,
                            viewHeight);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    videoView.setLayoutParams(params);
                    videoView.requestLayout();
                    soundButton.requestLayout();
                    MediaView.this.requestLayout();
                }catch (Throwable e){
                    e.printStackTrace();
                }

                // Playback starts only after a successful sizing. Removing the listener right
                // after keeps startPlaying from running again on later layout passes.
                if(viewWidth!=0 && viewHeight!=0) {
                    startPlaying();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        videoView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });

            // VideoView draws on a SurfaceView; this puts its surface in the media overlay layer.
            videoView.setZOrderMediaOverlay(true);

            // The player is taken from here as well, so controls work even if preparation was
            // never seen. With looping on, playback restarts from zero; otherwise reset pauses it
            // at its start.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    log("setOnCompletionListener");
                    mediaPlayer = mp;
                    if (!completed) {
                        completed = true;
                        if (videoListener != null) {
                            videoListener.onVideoFinished();
                        }
                    }
                    if (adConfig.isVideoLooping()) {
                        if (!mp.isPlaying()) {
                            mp.start();
                        }
                        mp.seekTo(0);
                        return;
                    }
                    reset();
                }
            });

            // Returning false leaves the error to VideoView's own default handling after the
            // player is recorded.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    log("setOnErrorListener");
                    mediaPlayer = mp;
                    return false;
                }
            });

        log("setupVideo");
    }

    /**
     * Dropping the prepared listener keeps a preparation still in progress from applying mute
     * state or auto-starting after reset. mediaPlayer is not cleared, so controls keep pointing at
     * the last player.
     */
    private void reset() {
        log("reset");
        completed = false;
        imageView.setImageDrawable(null);
        videoView.setOnPreparedListener(null);
        videoView.seekTo(0);
        videoView.pause();
    }


    /**
     * setVideoURI starts preparation; the prepared listener then records the player, applies the
     * stored mute state and starts playback only when auto-play is set.
     */
    private void startPlaying() {
        if (dataSet == null) {
            return;
        }
        try {
            videoView.requestFocus();
            String videoFilePath = dataSet.getVideoFilePath();
            log("startPlaying() data.getVideoFilePath(): " + videoFilePath);
            videoView.setVideoURI(Uri.parse(videoFilePath));
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != null) {
                        mediaPlayer = mp;
                    }
                    // This is the first point where setVideoMuted can act, because the player was
                    // only just captured.
                    setVideoMuted(adConfig.isVideoMuted());
                    if (adConfig.isVideoAutoPlay()) {
                        videoView.start();
                    }
                }
            });


        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Volume 0 or 1 on both channels. The config flag and icon change only together with the real
     * volume, so they match what the player does.
     */
    private void setVideoMuted(boolean muted) {
        if (mediaPlayer != null) {
            try {
                if (muted) {
                    mediaPlayer.setVolume(0, 0);
                    adConfig.setVideoMuted(true);
                    soundButton.setImageResource(R.drawable.sound_off);
                } else {
                    mediaPlayer.setVolume(1, 1);
                    adConfig.setVideoMuted(false);
                    soundButton.setImageResource(R.drawable.sound_on);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calls the captured player directly rather than the VideoView. Errors such as an illegal
     * player state are printed and dropped.
     */
    public void play() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false both when no player exists yet and when the query throws.
     */
    public boolean isPlaying() {
        try {
            if (mediaPlayer != null) {
                return mediaPlayer.isPlaying();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public VideoView getVideoView() {
        return videoView;
    }

    /**
     * The body is empty, so every log call in this class produces no output.
     */
    private void log(String message) {
    }

    public final void setVideoListener(MediaView.VideoListener videoListener) {
        this.videoListener = videoListener;
    }

    /**
     * Callback invoked once per show when the video first reaches its end.
     */
    public interface VideoListener {
        void onVideoFinished();
    }


    /**
     * Fits the media to the current view size while keeping its aspect ratio. Portrait media
     * (height greater than width) fills the view height, and other media, squares included, fills
     * the width. Each case falls back to the other side when the first is zero. Example: 1920x1080
     * in a 1080-wide view gives 1080x607 (607.5 truncated); 720x1280 in an 800-high view gives
     * 450x800.
     */
    private int[] calculateViewSize(int width, int height){
        int viewHeight, viewWidth;
        boolean verticalVideo = height > width;
        if(verticalVideo){//view height is more important then view width
            viewHeight = getHeight();
            viewWidth =(int)(viewHeight*(float)width/(float)height);
            if(viewHeight ==0){
                viewWidth = getWidth();
                viewHeight =(int)(viewWidth *(float)height/(float)width);
            }
        }else {
            viewWidth = getWidth();
            viewHeight =(int) (viewWidth *(float)height/(float)width);
            if(viewWidth==0){
                viewHeight = getHeight();
                viewWidth =(int)(viewHeight*(float)width/(float)height);
            }
        }

        return new int[]{viewWidth, viewHeight};

    }

}
