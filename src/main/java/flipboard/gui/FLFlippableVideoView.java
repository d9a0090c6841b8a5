/*
 * Plays one video URL through a MediaPlayer drawn onto a TextureView, with a tappable mute icon in
 * the bottom start corner. A new URL, a surface that appears while there is no player, or the app
 * returning to the foreground calls prepare(), which rebuilds the player and prepares it
 * asynchronously. The prepared listener then records the video size, applies the scale transform
 * and starts playback if the page is active and autoplay is on. select() and pause() drive
 * playback as pages change, while detaching, surface destruction or going to the background
 * releases the player. Transitions are published on stateBus, and while playing with a
 * DurationCallback a 400 ms timer reports percentage progress and watched time accumulates.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.trello.rxlifecycle.android.RxLifecycleAndroid;

import flipboard.core.R;
import flipboard.iterators.Json;
import flipboard.toolbox.ForegroundTracker;
import flipboard.toolbox.view.Selectable;
import flipboard.toolbox.events.MessageBus;
import flipboard.toolbox.events.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.CrashLogger;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class FLFlippableVideoView extends FrameLayout implements Selectable {
    /**
     * Receives progress as a whole percentage from 0 to 100: the play() timer calls it every 400
     * ms, and onCompletion calls it with 100.
     */
    public interface DurationCallback {
        public void onProgress(int percentage);
    }

    /**
     * Values carried by StateEvent on stateBus; most mirror assignments to the int state field,
     * and Buffering/Buffered come from player info events.
     */
    public enum Message {
        Preparing,
        Prepared,
        Playing,
        Paused,
        Stopped,
        Completed,
        Error,
        Buffering,
        Buffered
    }

    public static final class StateEvent extends MessageBus.Message<FLFlippableVideoView.Message> {
        public StateEvent(FLFlippableVideoView.Message message) {
            super(message);
        }
    }

    private TextureView textureView;
    private FLChameleonImageView volumeIcon;
    /**
     * When true and the video is proportionally wider than the view, updateTransform fills the
     * height and crops the sides; otherwise it fits the width.
     */
    private boolean cropToFit = false;
    boolean autoPlay = false;
    boolean looping = false;
    boolean muted = false;
    /**
     * Wraps the TextureView's SurfaceTexture; non-null only between onSurfaceTextureAvailable and
     * onSurfaceTextureDestroyed.
     */
    Surface surface = null;

    // State
    private static final int STATE_ERROR = -1;
    /**
     * isPlayable() rejects ERROR, IDLE, PREPARING and the literal 5, so play() and pause() act
     * only in PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 6;
    int state;

    // Video properties
    private boolean shouldTransform = true;
    /**
     * Stays 0 until the player reports a size; while either dimension is 0, onMeasure falls back
     * to plain FrameLayout measuring.
     */
    private int videoWidth;
    private int videoHeight;
    private Matrix transform = new Matrix();

    /**
     * Null whenever no player is live; prepare() releases any existing player before it creates a
     * new one.
     */
    MediaPlayer mediaPlayer = null;
    private String videoUrl;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    /**
     * Height last computed by updateTransform, 0 until it first runs.
     */
    private int scaledHeight = 0;

    /**
     * Taken from the first player and handed to every later one, so rebuilt players keep one audio
     * session; 0 means none has been captured yet.
     */
    private int audioSessionId = 0;
    /**
     * Incremented each time completion restarts playback because looping is on and the page is
     * active.
     */
    int loopCount = 0;
    boolean pageActive;
    /**
     * elapsedRealtime when the current tracked play session began; 0 means no session is open.
     */
    private long sessionStartTime;
    /**
     * Milliseconds summed over closed sessions by accumulateWatchedTime.
     */
    private long watchedTime;
    private rx.Subscription progressSubscription = null;
    public DurationCallback durationCallback;
    MessageBus<FLFlippableVideoView.StateEvent, FLFlippableVideoView.Message> stateBus = new MessageBus<>();


    public FLFlippableVideoView(Context context) {
        this(context, null, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public FLFlippableVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // XML attributes seed the four flags; each defaults to false when the attribute is absent.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FLFlippableVideoView);
        cropToFit = array.getBoolean(R.styleable.FLFlippableVideoView_cropToFit, false);
        autoPlay = array.getBoolean(R.styleable.FLFlippableVideoView_autoPlay, false);
        looping = array.getBoolean(R.styleable.FLFlippableVideoView_looping, false);
        muted = array.getBoolean(R.styleable.FLFlippableVideoView_muted, false);
        array.recycle();
        setBackgroundColor(Color.BLACK);
        state = STATE_IDLE;
        videoWidth = 0;
        videoHeight = 0;
        textureView = new TextureView(getContext());
        volumeIcon = new FLChameleonImageView(getContext());
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        volumeIcon.setPadding(padding, padding, padding, padding);
        volumeIcon.setTintColors(
                ContextCompat.getColor(getContext(), R.color.white),
                ContextCompat.getColor(getContext(), R.color.gray_light)
        );
        volumeIcon.setOnClickListener(clickListener);
        // Hidden until setIconVisible(true).
        volumeIcon.setVisibility(GONE);
        // A non-opaque texture lets the black background show wherever the transformed video does
        // not cover the view.
        textureView.setOpaque(false);
        textureView.setSurfaceTextureListener(surfaceTextureListener);
        addView(textureView);
        addView(volumeIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        // bindView ends this subscription when the view detaches. On return to the foreground the
        // player is rebuilt with the current surface (prepare returns early without a surface or
        // URL); on going to the background tracking stops and the player is released.
        ForegroundTracker.observeEvents()
                .compose(RxLifecycleAndroid.bindView(this))
                .subscribe(new SubscriberAdapter<Object>() {
                    @Override
                    public void onNext(Object o) {
                        super.onNext(o);
                        if (o instanceof ForegroundTracker.ForegroundEvent.Started) {
                            prepare(true);
                        } else if (o instanceof ForegroundTracker.ForegroundEvent.Stopped) {
                            stopProgressTracking();
                            releasePlayer();
                        }
                    }
                });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Once the video size is known, the view takes the video's aspect ratio. Example: an
        // EXACTLY width of 1080 with an unspecified height and a 1920x1080 video gives a height of
        // 1080*1080/1920 = 607.
        if (videoWidth > 0 && videoHeight > 0) {
            int width = videoWidth;
            int height = videoHeight;

            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
                width = MeasureSpec.getSize(widthMeasureSpec);
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                    height = MeasureSpec.getSize(heightMeasureSpec);
                } else {
                    height = width * videoHeight / videoWidth;
                    if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                        height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                    }
                }
            } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                height = MeasureSpec.getSize(heightMeasureSpec);
                width = height * videoWidth / videoHeight;
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
            } else {
                width = videoWidth;
                if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                    width = Math.min(width, MeasureSpec.getSize(widthMeasureSpec));
                }
                height = videoHeight;
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
                }
            }

            // The texture is forced to exactly the computed size, while the icon may use at most
            // that much.
            if (textureView != null) {
                textureView.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
            }
            volumeIcon.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

            setMeasuredDimension(width, height);
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDurationCallback(DurationCallback durationCallback) {
        this.durationCallback = durationCallback;
    }

    public rx.Observable<FLFlippableVideoView.StateEvent> getVideoStateObservable() {
        return stateBus.events();
    }

    /**
     * The mute state and transform are applied before start(), so a newly built player picks up
     * the muted flag and the current view size.
     */
    public final synchronized void play() {
        if (isPlayable()) {
            setVolumeAndIcon(muted);
            if (shouldTransform) {
                updateTransform();
            }
            mediaPlayer.start();
            state = STATE_PLAYING;
            stateBus.publish(new FLFlippableVideoView.StateEvent(FLFlippableVideoView.Message.Playing));

            // The timer starts only if a callback is set and the player reports playing; any
            // earlier timer is stopped first, which also closes the previous watched-time session.
            if (durationCallback != null && isPlaying()) {
                stopProgressTracking();
                sessionStartTime = SystemClock.elapsedRealtime();
                // RxJava's interval emits on its default scheduler, off the main thread, every 400
                // ms; onBackpressureDrop skips ticks the subscriber cannot keep up with.
                progressSubscription = rx.Observable.interval(400L, TimeUnit.MILLISECONDS)
                        .onBackpressureDrop()
                        .subscribe(new rx.functions.Action1<Object>() {
                            public void call(Object t) {
                                int duration = getDuration();
                                if (duration > 0) {
                                    // Example: position 30000 ms of a 120000 ms video gives 25.
                                    // Values outside 0..100 are logged as non-fatal and not
                                    // reported.
                                    int percentage = getCurrentPosition() * 100 / duration;
                                    if (percentage < 0 || percentage > 100) {
                                        CrashLogger.logNonFatal(new IllegalStateException("Position percentage is wrong. Current " +
                                                getCurrentPosition() + " Position " + duration), Json.toJson(UsageEvent.EventCategory.item));
                                        return;
                                    }
                                    // Rechecked on each tick because the player can be released or
                                    // the callback cleared between ticks.
                                    if (durationCallback != null && mediaPlayer != null) {
                                        durationCallback.onProgress(percentage);
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Closes the watched-time session and cancels the timer; with neither open, it changes
     * nothing.
     */
    private void stopProgressTracking() {
        accumulateWatchedTime();
        if (progressSubscription != null) {
            progressSubscription.unsubscribe();
            progressSubscription = null;
        }
    }

    public final synchronized void pause() {
        // Pausing is skipped unless the player is ready and actually playing, so no Paused event
        // follows a pause() call on a stopped player.
        if (isPlayable() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            state = STATE_PAUSED;
            stateBus.publish(new FLFlippableVideoView.StateEvent(FLFlippableVideoView.Message.Paused));
            stopProgressTracking();
        }
    }

    public void setVideoUrl(String videoUrl) {
        // videoUrl must be non-null; a URL that differs only in letter case counts as unchanged
        // and triggers no prepare.
        if (!videoUrl.equalsIgnoreCase(this.videoUrl)) {
            this.videoUrl = videoUrl;
            // Builds the player with the surface there is. Without one, onSurfaceTextureAvailable
            // attaches one to the existing player later.
            prepare(surface != null);
        }
    }

    public final synchronized void seek(final int milliseconds) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(milliseconds);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the timer before release so that watched time is closed while the player still
        // exists.
        stopProgressTracking();
        releasePlayer();
        super.onDetachedFromWindow();
    }

    public void setShouldTransform(boolean shouldTransform) {
        this.shouldTransform = shouldTransform;
    }

    public void setLooping(boolean looping) {
        // Read at the next completion, so a change affects the current playback.
        this.looping = looping;
    }

    public void setCropToFit(boolean cropToFit) {
        // Applied at the next updateTransform call; no transform is recomputed here.
        this.cropToFit = cropToFit;
    }

    /**
     * true - video will play when its page becomes active
     * false - the default
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public final void setMuted(boolean muted) {
        // Only stores the flag; the volume and icon change at the next play() or icon tap.
        this.muted = muted;
    }

    public final void setIconVisible(boolean visible) {
        volumeIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getLoopCount() {
        return loopCount;
    }

    public final void resetLoopCount() {
        loopCount = 0;
    }

    public void setPageActive(boolean pageActive) {
        this.pageActive = pageActive;
    }

    @Override
    public void setForeground(Drawable d) {
        super.setForeground(d);
    }

    @Override
    public final boolean select(boolean pageActive) {
        // Plays when autoplay is on and the page is active, otherwise pauses. Both do nothing
        // before the player is ready; onPrepared then starts playback using the stored pageActive.
        // Returns the flag it was given.
        this.pageActive = pageActive;
        if (autoPlay && this.pageActive) {
            play();
        } else {
            pause();
        }
        return pageActive;
    }

    /**
     * Do a calculation to fit or crop the video correctly
     */
    final synchronized void updateTransform() {
        // Example with a 1080x1080 texture and a 1920x1080 video (proportion about 1.78): with
        // cropToFit, newWidth = 1920 and the x scale is about 1.78 around the center, cropping the
        // sides; without it, newHeight = 607 and the y scale is about 0.56, letterboxing.
        int textureWidth = textureView.getWidth();
        int textureHeight = textureView.getHeight();
        float viewWidth = textureWidth;
        float viewHeight = textureHeight;
        // Needs a known video size; it is called from play() and from the prepared and size-change
        // listeners, after setVideoSize.
        float videoProportion = (float) videoWidth / videoHeight;
        int newWidth;
        int newHeight;

        if (cropToFit && videoProportion > viewWidth / viewHeight) {
            newWidth = (int) (videoProportion * viewHeight);
            newHeight = textureHeight;
        } else {
            newHeight = (int) (viewWidth / videoProportion);
            newWidth = textureWidth;
        }
        scaledHeight = newHeight;
        transform.reset();
        transform.setScale(newWidth / viewWidth, newHeight / viewHeight, textureWidth / 2, textureHeight / 2);
        textureView.setTransform(transform);
    }


    /**
     * Only stores the size; it triggers neither a relayout nor a transform.
     */
    public final synchronized void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    /**
     * Asynchronously prepares MediaPlayer
     *
     * @param surfaceAvailable it's true if surface is available and you set it to MediaPlayer
     */
    private synchronized void prepare(boolean surfaceAvailable) {
        // If a surface is requested but none exists, the method returns and leaves any existing
        // player untouched. Otherwise it discards the old player, builds a new one with listeners,
        // attaches the surface only when asked and starts async preparation, which continues in
        // preparedListener.
        if (surfaceAvailable && surface == null) {
            return;
        }
        if (!hasVideoUrl()) {
            return;
        }
        releasePlayer();
        try {
            mediaPlayer = new MediaPlayer();
            // The first player's session id is remembered and reused by every rebuild.
            if (audioSessionId != 0) {
                mediaPlayer.setAudioSessionId(audioSessionId);
            } else {
                audioSessionId = mediaPlayer.getAudioSessionId();
            }
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            if (surfaceAvailable) {
                mediaPlayer.setSurface(surface);
            }
            if (videoUrl != null) {
                mediaPlayer.setDataSource(getContext(), Uri.parse(videoUrl));
                mediaPlayer.setOnInfoListener(infoListener);
                // A buffering listener set after this point takes effect only at the next prepare.
                if (bufferingListener != null) {
                    mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
                }
            }
            mediaPlayer.prepareAsync();
            // Any player used before prepareAsync completes fails isPlayable(), because the state
            // is PREPARING.
            state = STATE_PREPARING;
            stateBus.publish(new FLFlippableVideoView.StateEvent(FLFlippableVideoView.Message.Preparing));
        } catch (IOException e) {
            // A setDataSource failure leaves a created but unprepared player in place, which
            // isPlayable() rejects because of the ERROR state.
            state = STATE_ERROR;
            stateBus.publish(new FLFlippableVideoView.StateEvent(FLFlippableVideoView.Message.Error));
        }
    }

    /**
     * Without a player only the icon changes; play() applies the volume later. This changes only
     * the volume and icon; callers keep muted in step.
     */
    private synchronized void setVolumeAndIcon(boolean mute) {
        if (mute) {
            volumeIcon.setImageResource(R.drawable.ic_audio_off);
            if (mediaPlayer != null) mediaPlayer.setVolume(0, 0);
        } else {
            volumeIcon.setImageResource(R.drawable.ic_audio_on);
            if (mediaPlayer != null) mediaPlayer.setVolume(1, 1);
        }
    }

    private synchronized boolean isPlayable() {
        // Player present and state PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED.
        return mediaPlayer != null && state != STATE_ERROR && state != STATE_IDLE && state != STATE_PREPARING && state != 5;
    }

    final synchronized void releasePlayer() {
        if (mediaPlayer != null) {
            // Resets, then releases, and returns the state to IDLE. It publishes no event and does
            // not stop the progress timer; the detach and background paths call
            // stopProgressTracking first.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            state = STATE_IDLE;
        }
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        // Attached only to players built by later prepare calls.
        this.bufferingListener = onBufferingUpdateListener;
    }

    final boolean hasVideoUrl() {
        return videoUrl != null;
    }

    /**
     * Returns -1 without a player; the progress timer reports nothing while this is not positive.
     */
    public synchronized int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        }
        return -1;
    }

    public long getTotalWatchedTime() {
        // Closes any open session, so time played after this call is counted only once play()
        // opens a new one.
        accumulateWatchedTime();
        return watchedTime;
    }

    /**
     * Returns -1 without a player.
     */
    public synchronized int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    private synchronized boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void accumulateWatchedTime() {
        // Example: a session started at 10000 ms, checked at 25000 ms, adds 15000 ms; resetting to
        // 0 stops the same span from being counted twice.
        if (sessionStartTime != 0) {
            watchedTime += SystemClock.elapsedRealtime() - sessionStartTime;
        }
        sessionStartTime = 0;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }


    private TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public final void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
            // A surface appearing with no player (first layout, or after destruction) builds one;
            // if setVideoUrl already built one without a surface, that player is simply given this
            // surface.
            FLFlippableVideoView.this.surface = new Surface(surface);
            if (hasVideoUrl()) {
                synchronized (FLFlippableVideoView.this) {
                    if (mediaPlayer == null) {
                        prepare(true);
                    } else {
                        mediaPlayer.setSurface(FLFlippableVideoView.this.surface);
                    }
                }
            }
        }

        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            if (FLFlippableVideoView.this.surface != null) {
                FLFlippableVideoView.this.surface.release();
            }
            FLFlippableVideoView.this.surface = null;
            releasePlayer();
            return true;
        }

        @Override
        public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public final void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer player) {
            // The size is stored and the transform applied before Prepared is published, so
            // listeners see the final geometry.
            state = STATE_PREPARED;
            setVideoSize(player.getVideoWidth(), player.getVideoHeight());
            if (shouldTransform) {
                updateTransform();
            }
            stateBus.publish(new FLFlippableVideoView.StateEvent(FLFlippableVideoView.Message.Prepared));

            // Starts playback here when select() arrived before preparation had finished.
            if (pageActive && autoPlay && hasVideoUrl()) {
                play();
            }
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
            // Keeps the transform matched when the stream changes resolution mid-playback.
            setVideoSize(width, height);
            if (shouldTransform) {
                updateTransform();
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer player) {
            // Reports 100 on every completion, including each loop.
            if (durationCallback != null) {
                durationCallback.onProgress(100);
            }
            // Restarting here keeps the PLAYING state, the progress timer and the watched-time
            // session running across loops.
            if (pageActive && looping) {
                loopCount++;
                mediaPlayer.start();
            } else {
                state = STATE_PLAYBACK_COMPLETED;
                stateBus.publish(new FLFlippableVideoView.StateEvent(FLFlippableVideoView.Message.Completed));
                stopProgressTracking();
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            state = STATE_ERROR;
            stateBus.publish(new FLFlippableVideoView.StateEvent(FLFlippableVideoView.Message.Error));
            return true;
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    stateBus.publish(new FLFlippableVideoView.StateEvent(FLFlippableVideoView.Message.Buffering));
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    stateBus.publish(new FLFlippableVideoView.StateEvent(FLFlippableVideoView.Message.Buffered));
                    break;
            }
            // Returning false leaves the info unhandled, so other info codes are ignored and the
            // player continues.
            return false;
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The opposite setting is applied first and the flag is flipped afterwards, keeping
            // muted in step with the icon.
            setVolumeAndIcon(!muted);
            muted = !muted;
        }
    };
}
