/*
 * Shows and controls the track held by the shared FLAudioManager. The activity registers as an
 * observer in onCreate, and onSyncResult routes each AudioMessage to handlers that redraw track
 * info, the play/pause/loading controls and the progress bar; these handlers re-post themselves to
 * the main thread when called from another thread. While progressActive is set, a java.util.Timer
 * samples duration and position every 250 ms and posts bar and label updates back to the main
 * thread. Seeking stops the timer, seeks the player and restarts it. The current FeedItem is
 * observed for like and provenance changes, and finish publishes time spent to the section event
 * bus.
 */
package flipboard.activities;

import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import flipboard.app.flipping.FlippingController;
import flipboard.gui.DialogUtils;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextViewLike;
import flipboard.gui.FLToggleImageButton;
import flipboard.gui.ProvenanceFormatter;
import flipboard.gui.section.ItemTimeEvent;
import flipboard.gui.section.SectionViewState;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.res.R;
import flipboard.service.ActivityLoader;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.audio.AudioTrackInfo;
import flipboard.service.audio.FLAudioManager;
import flipboard.service.audio.FLMediaPlayer;
import flipboard.service.audio.MediaPlayerService;
import flipboard.toolbox.ActivityUtils;
import flipboard.toolbox.Format;
import flipboard.toolbox.MessageListener;
import flipboard.util.AccountErrorHelper;
import flipboard.util.DateFormatter;
import flipboard.util.ImageManager;
import flipboard.util.ItemActions;
import flipboard.util.Log;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerActivity extends FlipboardActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener, FeedItem.CommentaryChangedObserver, MessageListener {
    private static Log log = FLAudioManager.log;
    private FLStaticTextView songTitle;
    private FLStaticTextView songArtist;
    private FLMediaView albumArt;
    FLToggleImageButton playPauseButton;
    private ImageButton previousButton;
    private ImageButton nextButton;
    FLStaticTextView remainingProgressLabel;
    FLStaticTextView progressLabel;
    SeekBar progressBar;
    FLBusyView loadingIndicator;
    private View shareButton;
    FLChameleonImageView likeButton;
    /**
     * Primary item of the manager's current item, observed for commentary changes; showAudioInfo
     * swaps it and onDestroy clears it.
     */
    FeedItem currentItem = null;
    FLAudioManager audioManager;
    /**
     * When false, the timer task cancels its own timer and the labels show zero time.
     */
    boolean progressActive;
    /**
     * Null whenever no timer is running; stopProgressTimer cancels it and clears it.
     */
    private Timer progressTimer;

    public AudioPlayerActivity() {
        super();
        // May be null here; onCreate then finishes at once, and onResume fetches it again if still
        // null.
        this.audioManager = flipboardManager.getAudioManager();
    }

    @Override
    public final void onSyncResult(Object target, Object arg, Object extra) {
        final FLAudioManager.AudioMessage message = (FLAudioManager.AudioMessage) arg;
        log.debug("notified in AudioPlayer with %s", message);
        switch (message) {
            case AUDIO_BECAME_ACTIVE:
                // Becoming active with no track closes the player instead of showing empty info.
                if (!this.audioManager.hasTrack()) {
                    finish();
                    return;
                }
                this.showAudioInfo(this.audioManager.getTrackInfo());
                updatePlaybackUi();
                return;

            case AUDIO_BECAME_INACTIVE:
            case MEDIAPLAYERSERVICE_UNREACHABLE:
                this.onPlaybackStopped();
                return;

            case SONG_CHANGED:
                this.onSongChanged();
                return;

            case PLAYERSTATE_CHANGED:
                final FLMediaPlayer.PlayerState state = (FLMediaPlayer.PlayerState) extra;
                this.onPlayerStateChanged(state);
                return;

            case PLAYER_ERROR:
                // Errors are shown only while the activity is active; otherwise control falls into
                // default, which does nothing.
                if (isActive()) {
                    // With the network disabled, the user gets the check-connection message
                    // instead of the generic one.
                    if (!FlipboardManager.getInstance().getNetworkMonitor().isNetworkEnabled()) {
                        DialogUtils.showError(this, this.getString(R.string.audio_error_message_check_internet_connection));
                        return;
                    }
                    DialogUtils.showError(this, this.getString(R.string.audio_error_title_unable_to_play_item));
                    return;
                }

            default:
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an audio manager nothing is bound, and onDestroy guards for the missing
        // observer.
        if (this.audioManager == null) {
            log.debug("onCreate audioMgr null", new Object[0]);
            finish();
            return;
        }
        setDefaultFeatureEnabled(false);
        setUpWindow();
        this.setContentView(R.layout.audio_player);
        this.songTitle = (FLStaticTextView) findViewById(R.id.audio_player_song_title);
        this.songArtist = (FLStaticTextView) findViewById(R.id.audio_player_song_artist);
        this.albumArt = (FLMediaView) findViewById(R.id.audio_player_album_art);
        this.playPauseButton = (FLToggleImageButton) findViewById(R.id.audio_player_play_pause_button);
        this.previousButton = (ImageButton) findViewById(R.id.audio_player_previous_button);
        this.nextButton = (ImageButton) findViewById(R.id.audio_player_next_button);
        this.remainingProgressLabel = (FLStaticTextView) findViewById(R.id.audio_player_remaining_progress_label);
        this.progressLabel = (FLStaticTextView) findViewById(R.id.audio_player_progress_label);
        this.progressBar = (SeekBar) findViewById(R.id.audio_player_progress_bar);
        this.loadingIndicator = (FLBusyView) findViewById(R.id.audio_player_loading_indicator);
        this.shareButton = findViewById(R.id.audio_player_share_button);
        this.likeButton = (FLChameleonImageView) findViewById(R.id.audio_player_like_button);
        // Taps on the areas above and below the player close it with the fade-out exit.
        View.OnClickListener closeActivity = new View.OnClickListener() {
            public final void onClick(View v) {
                AudioPlayerActivity.this.finish();
                AudioPlayerActivity.this.overrideExitTransition();
            }
        };
        View outsideTop = findViewById(R.id.audio_player_outside_top);
        View outsideBottom = findViewById(R.id.audio_player_outside_bottom);
        outsideTop.setOnClickListener(closeActivity);
        outsideBottom.setOnClickListener(closeActivity);
        findViewById(R.id.audio_player_attribution).setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                // Opens the item only when both the current item and its section are known.
                if (AudioPlayerActivity.this.audioManager != null && AudioPlayerActivity.this.audioManager.getCurrentItem() != null && AudioPlayerActivity.this.audioManager.getSection() != null) {
                    ItemActions.openItem(AudioPlayerActivity.this.audioManager.getCurrentItem(), AudioPlayerActivity.this.audioManager.getSection(), AudioPlayerActivity.this, "layout_item", false);
                }
            }
        });
        // Stays disabled until playback reaches STARTED or updatePlaybackUi finds a prepared
        // player.
        this.progressBar.setEnabled(false);
        this.progressBar.setOnSeekBarChangeListener(this);
        // Paired with removeObserver in onDestroy.
        this.audioManager.addObserver(this);
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                // While the loading indicator shows, the button cancels buffering instead of
                // toggling play.
                if (AudioPlayerActivity.this.loadingIndicator.getVisibility() == View.VISIBLE) {
                    AudioPlayerActivity.this.audioManager.stopBuffering("inAppBufferButton");
                } else if (AudioPlayerActivity.this.playPauseButton.isChecked()) {
                    AudioPlayerActivity.this.audioManager.pause("inAppPauseButton");
                    AudioPlayerActivity.this.playPauseButton.setChecked(false);
                } else {
                    FLAudioManager manager = AudioPlayerActivity.this.audioManager;
                    // When the service is not connected but a request is pending, the request is
                    // marked as play and the service is started. With neither, nothing starts, but
                    // the button below still shows as checked.
                    if (!manager.isServiceConnected() && manager.pendingRequest != null) {
                        manager.pendingRequest.action = "play";
                        manager.startPlaybackService(false);
                    } else if (manager.isServiceConnected()) {
                        manager.mediaPlayerService.play("inAppPlayButton");
                    }

                    // Checked before the player confirms; a later PLAYERSTATE_CHANGED message sets
                    // the real state.
                    AudioPlayerActivity.this.playPauseButton.setChecked(true);
                }
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                AudioPlayerActivity.this.audioManager.next();
            }
        });
        this.previousButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                AudioPlayerActivity.this.audioManager.previous();
            }
        });
        // Hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * info must be non-null. Sets progressActive, draws the art, title and artist, and then
     * rebuilds the status row, like and share buttons and provenance for the manager's current
     * item, if it has one.
     */
    private void showAudioInfo(AudioTrackInfo info) {
        this.progressActive = true;
        if (info.imageUrl != null) {
            ImageManager.createBuilder(this.albumArt.getContext()).load(info.imageUrl).into(this.albumArt);
        } else {
            this.albumArt.setBitmap(R.drawable.audio_album_artwork_default);
        }
        this.songTitle.setText(info.title);
        this.songArtist.setText(info.artist);
        if (this.currentItem != null) {
            // Stops observing the previous item so its commentary changes no longer reach this
            // screen.
            this.currentItem.removeObserver(this);
        }
        this.currentItem = null;
        if (this.audioManager.getCurrentItem() != null) {
            FeedItem item = this.audioManager.getCurrentItem();
            // Like state, author, date and provenance come from the primary item, which may differ
            // from the manager's item.
            this.currentItem = item.getPrimaryItem();
            ConfigService service = null;
            if (this.currentItem.getService() != null) {
                service = flipboardManager.getConfigService(this.currentItem.getService());
            }

            FeedItem realItem = item;
            // If the item has no audio URL but its first inline item does, that inline item
            // decides whether sharing is offered.
            if (item.getAudioURL() == null && item.getInlineItems() != null && item.getInlineItems().size() > 0 && (item.getInlineItems().get(0)).getAudioURL() != null) {
                realItem = item.getInlineItems().get(0);
            }

            String avatarURL = null;
            if (this.currentItem.getAuthorImage() != null) {
                avatarURL = this.currentItem.getAuthorImage().getImage();
            }

            String authorUsername = this.currentItem.getAuthorDisplayName();
            String serviceIconURL = null;
            if (service != null) {
                serviceIconURL = service.icon32URL;
            }

            // getDateCreated is in seconds; for example, 1,500 becomes 1,500,000 ms before
            // formatting.
            CharSequence dateText = DateFormatter.formatRelativeDate(this, this.currentItem.getDateCreated() * 1000L, false);
            log.debug("item %s", realItem);
            log.debug("%s - %s - %s - %s", avatarURL, authorUsername, serviceIconURL, dateText);
            ImageView authorIconView = (ImageView) this.findViewById(R.id.audio_player_status_author_icon);
            ImageManager.createBuilder(this).circleCrop().load(avatarURL).placeholder(R.drawable.avatar_default).into(authorIconView);
            FLStaticTextView authorView = (FLStaticTextView) this.findViewById(R.id.audio_player_status_author);
            authorView.setText(authorUsername);
            authorView.setTextColor(ContextCompat.getColor(this, R.color.author_color_inverted));
            authorView.setShadowLayer(0.01F, 0.0F, 2.0F, Color.argb(102, 0, 0, 0));
            FLMediaView serviceIconView = (FLMediaView) this.findViewById(R.id.audio_player_status_service_icon);
            ImageManager.createBuilder(this).load(serviceIconURL).into(serviceIconView);
            FLTextViewLike ageView = (FLTextViewLike) this.findViewById(R.id.audio_player_status_age);
            // An empty relative date hides the age view but keeps its space, because it is set
            // INVISIBLE rather than GONE.
            if (dateText.length() > 0) {
                ageView.setVisibility(View.VISIBLE);
                ageView.setText(dateText.toString());
                ageView.setTextColor(ContextCompat.getColor(this, R.color.text_lightgray_inverted));
                ageView.setShadowLayer(0.01F, 0.0F, 2.0F, Color.argb(102, 0, 0, 0));
            } else {
                ageView.setVisibility(View.INVISIBLE);
            }

            if (this.likeButton != null) {
                if (service != null && this.currentItem.canLike(service)) {
                    // Counts as liked only when the user has an account for the item's service and
                    // the item reports liked.
                    boolean liked = FlipboardManager.getInstance().getUser().getAccount(this.currentItem.getService()) != null && this.currentItem.isLiked();
                    this.likeButton.setImageResource(AccountErrorHelper.getLikeIconResource(service, liked));
                    this.refreshLikeState();
                    this.likeButton.setOnClickListener(this);
                    this.likeButton.setVisibility(View.VISIBLE);
                } else {
                    this.likeButton.setVisibility(View.GONE);
                }
            }

            if (this.shareButton != null) {
                if (realItem.getCanShareLink()) {
                    this.shareButton.setOnClickListener(this);
                    this.shareButton.setVisibility(View.VISIBLE);
                } else {
                    this.shareButton.setVisibility(View.GONE);
                }
            }

            this.updateProvenance(this.currentItem);
            this.currentItem.addObserver(this);
            // With no activity data yet, activity is requested for every item in the section;
            // results arrive through onCommentaryChanged.
            if (!this.currentItem.hasAnyActivity() && this.audioManager.getSection() != null && this.audioManager.getSection().hasItems()) {
                Map<String, FeedItem> activity = ActivityLoader.indexByActivityId(this.audioManager.getSection().items);
                FlipboardManager.getInstance().getActivityLoader().fetchActivityForItems(activity);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Section section = null;
        if (this.audioManager != null) {
            section = this.audioManager.getSection();
        }

        FeedItem item = null;
        if (this.audioManager != null) {
            item = this.audioManager.getCurrentItem();
        }

        if (item != null) {
            if (v == this.likeButton) {
                ItemActions.toggleLike(item, this, section, "detail");
            } else if (v == this.shareButton && section != null) {
                ItemActions.shareItem(this, item, section, "detail", true);
            }
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem item) {
        if (this.currentItem != null && item.getId() != null && item.getId().equals(this.currentItem.getId())) {
            this.refreshLikeState();
            this.updateProvenance(item);
        }
    }

    private void updateProvenance(FeedItem item) {
        // Visible only when the item has activity and the formatter returns non-empty text;
        // otherwise the view is hidden and its text cleared.
        FLTextViewLike provenanceTextView = (FLTextViewLike) this.findViewById(R.id.audio_player_provenance);
        if (item.hasAnyActivity()) {
            String provenanceText = ProvenanceFormatter.format(this, item);
            if (provenanceText.length() > 0) {
                provenanceTextView.setText(provenanceText);
                provenanceTextView.setVisibility(View.VISIBLE);
            } else {
                provenanceTextView.setVisibility(View.INVISIBLE);
                provenanceTextView.setText(null);
            }
        } else {
            provenanceTextView.setVisibility(View.INVISIBLE);
            provenanceTextView.setText(null);
        }

    }

    private void refreshLikeState() {
        if (this.currentItem == null) {
            return;
        }

        // Posted so the button update runs on the main thread whatever thread reported the change.
        // currentItem is read when the task runs; once the activity is destroyed there is none.
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            public final void run() {
                if (AudioPlayerActivity.this.currentItem == null) {
                    return;
                }
                // Uses the same liked rule as showAudioInfo, evaluated when the task runs.
                boolean liked = FlipboardManager.getInstance().getUser().getAccount(AudioPlayerActivity.this.currentItem.getService()) != null && AudioPlayerActivity.this.currentItem.isLiked();
                if (AudioPlayerActivity.this.likeButton != null) {
                    AudioPlayerActivity.this.likeButton.setChecked(liked);
                }
            }
        });
    }

    private void startProgressTimer() {
        this.progressBar.setEnabled(true);
        // Cancelling first keeps at most one timer running per call; the first sample comes after
        // 100 ms, then one every 250 ms.
        this.stopProgressTimer();
        if (this.progressTimer == null) {
            this.progressTimer = new Timer("audio-progress-bar");
            this.progressTimer.schedule(new TimerTask() {
                public final void run() {
                    if (!AudioPlayerActivity.this.progressActive) {
                        // Runs on the timer thread, so the timer cancels itself once playback has
                        // stopped.
                        AudioPlayerActivity.this.stopProgressTimer();
                    } else {
                        // Both values are rounded down to whole seconds, so the labels tick once
                        // per second; for example, 125,780 ms becomes 125,000.
                        final long audioDurationMs = AudioPlayerActivity.this.audioManager.getDuration() / 1000 * 1000;
                        final long audioProgressTimeMs = AudioPlayerActivity.this.audioManager.getCurrentPosition() / 1000 * 1000;
                        AudioPlayerActivity.this.flipboardManager.postOnMainThread(new Runnable() {
                            public final void run() {
                                if (AudioPlayerActivity.this.progressBar != null) {
                                    // Progress is a percent of the duration; for example, 30,000
                                    // of 120,000 gives 25. A zero duration with zero position
                                    // gives NaN, which the cast turns into 0.
                                    AudioPlayerActivity.this.progressBar.setProgress((int) ((double) audioProgressTimeMs / (double) audioDurationMs * 100.0D));
                                }

                                if (AudioPlayerActivity.this.progressLabel != null) {
                                    // progressActive is read again here because it may have been
                                    // cleared between sampling and this main-thread run.
                                    AudioPlayerActivity.this.progressLabel.setText(AudioPlayerActivity.TimeFormat.formatTime(AudioPlayerActivity.this.progressActive ? audioProgressTimeMs : 0L));
                                }

                                if (AudioPlayerActivity.this.remainingProgressLabel != null) {
                                    if (AudioPlayerActivity.this.progressActive) {
                                        // Remaining time with a leading minus; for example,
                                        // 120,000 − 30,000 shows "-1:30".
                                        AudioPlayerActivity.this.remainingProgressLabel.setText(Format.format("-%s", AudioPlayerActivity.TimeFormat.formatTime(audioDurationMs - audioProgressTimeMs)));
                                    } else {
                                        AudioPlayerActivity.this.remainingProgressLabel.setText("-" + AudioPlayerActivity.TimeFormat.formatTime(0L));
                                    }
                                }

                            }
                        });
                    }
                }
            }, 100L, 250L);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The labels follow the bar, including during a drag while the timer is stopped,
        // converting the percent to ms with computeProgress.
        if (this.progressActive) {
            int duration = this.audioManager.getDuration();
            int newProgress = AudioPlayerActivity.TimeFormat.computeProgress(seekBar.getProgress(), duration);
            this.progressLabel.setText(AudioPlayerActivity.TimeFormat.formatTime(newProgress));
            this.remainingProgressLabel.setText(Format.format("-%s", AudioPlayerActivity.TimeFormat.formatTime(duration - newProgress)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Keeps the timer from moving the bar under the user's finger.
        this.stopProgressTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        this.stopProgressTimer();
        int duration = this.audioManager.getDuration();
        int newProgress = AudioPlayerActivity.TimeFormat.computeProgress(seekBar.getProgress(), duration);
        FLAudioManager audioMgr = this.audioManager;
        // The seek happens only when the service and its player exist, but the timer restarts
        // either way.
        if (audioMgr.isServiceAvailable()) {
            MediaPlayerService mediaPlayerService = audioMgr.mediaPlayerService;
            if (mediaPlayerService.player != null) {
                mediaPlayerService.player.seekTo(newProgress);
            }
        }

        this.startProgressTimer();
    }

    /**
     * Called from both the main thread and the timer thread; clearing the field lets
     * startProgressTimer create a fresh timer.
     */
    final void stopProgressTimer() {
        if (this.progressTimer != null) {
            this.progressTimer.cancel();
            this.progressTimer = null;
        }
    }

    private void resetProgressUi() {
        // Shows a zero position: the bar at 0 and the labels "0:00" and "-0:00".
        this.progressBar.setProgress(0);
        this.progressLabel.setText(AudioPlayerActivity.TimeFormat.formatTime(0L));
        this.remainingProgressLabel.setText(Format.format("-%s", AudioPlayerActivity.TimeFormat.formatTime(0L)));
    }

    final void onSongChanged() {
        // Re-posts itself to the main thread, because views may only be touched there.
        if (!ActivityUtils.isMainThread()) {
            flipboardManager.postOnMainThread(new Runnable() {
                public final void run() {
                    AudioPlayerActivity.this.onSongChanged();
                }
            });
        } else {
            this.stopProgressTimer();
            this.resetProgressUi();
            this.progressBar.setEnabled(false);
            this.showAudioInfo(this.audioManager.getTrackInfo());
            // The loading indicator replaces the play button until a STARTED or PAUSED state swaps
            // them back.
            this.loadingIndicator.setVisibility(View.VISIBLE);
            this.playPauseButton.setVisibility(View.GONE);
        }

    }

    final void onPlayerStateChanged(final FLMediaPlayer.PlayerState state) {
        if (!ActivityUtils.isMainThread()) {
            flipboardManager.postOnMainThread(new Runnable() {
                public final void run() {
                    AudioPlayerActivity.this.onPlayerStateChanged(state);
                }
            });
        } else {
            switch (state) {
                // PREPARED changes nothing; the controls wait for STARTED.
                case PREPARED:
                    return;

                case STARTED:
                    this.progressActive = true;
                    this.startProgressTimer();
                    this.loadingIndicator.setVisibility(View.GONE);
                    this.playPauseButton.setVisibility(View.VISIBLE);
                    this.playPauseButton.setChecked(true);
                    return;

                // PAUSED leaves progressActive and the timer running, so the bar keeps showing the
                // paused position.
                case PAUSED:
                    this.loadingIndicator.setVisibility(View.GONE);
                    this.playPauseButton.setVisibility(View.VISIBLE);
                    this.playPauseButton.setChecked(false);
                    return;

                case EMPTY:
                // EMPTY, STOPPED and any unlisted state all reset the screen as stopped.
                case STOPPED:
                default:
                    this.onPlaybackStopped();
            }
        }

    }

    public final void onPlaybackStopped() {
        if (!ActivityUtils.isMainThread()) {
            flipboardManager.postOnMainThread(new Runnable() {
                public final void run() {
                    AudioPlayerActivity.this.onPlaybackStopped();
                }
            });
        } else {
            // Cleared first so a timer task already running stops itself on its next run.
            this.progressActive = false;
            this.stopProgressTimer();
            this.resetProgressUi();
            this.playPauseButton.setChecked(false);
            this.progressBar.setEnabled(false);
            this.loadingIndicator.setVisibility(View.GONE);
            this.playPauseButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected final void overrideExitTransition() {
        // No enter animation is supplied; only the fade-out exit plays.
        this.overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        log.debug("onResume audioMgr %s", this.audioManager);
        if (this.audioManager == null) {
            this.audioManager = flipboardManager.getAudioManager();
        }

        // Redraws track info and controls on each resume, since state may have changed while the
        // activity was hidden.
        if (this.audioManager.hasTrack()) {
            this.showAudioInfo(this.audioManager.getTrackInfo());
            this.updatePlaybackUi();
        }

    }

    private void updatePlaybackUi() {
        // If the player is neither playing nor prepared, the progress UI is reset and the method
        // returns early; otherwise the timer starts below.
        this.playPauseButton.setChecked(this.audioManager.isPlaying());
        if (!this.audioManager.isPlaying()) {
            FLAudioManager audioMgr = this.audioManager;
            boolean isPlayerPrepared = false;
            if (audioMgr.isServiceConnected()) {
                MediaPlayerService cachedService = audioMgr.mediaPlayerService;
                if (cachedService.player != null && cachedService.player.isPrepared()) {
                    isPlayerPrepared = true;
                }
            }

            if (!isPlayerPrepared) {
                if (this.audioManager.hasTrack()) {
                    this.progressBar.setEnabled(false);
                    this.loadingIndicator.setVisibility(View.GONE);
                    this.playPauseButton.setVisibility(View.VISIBLE);
                    this.resetProgressUi();
                    // A buffering track shows the loading indicator in place of the play button.
                    if (this.audioManager.isBuffering()) {
                        this.loadingIndicator.setVisibility(View.VISIBLE);
                        this.playPauseButton.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }

        this.startProgressTimer();
        this.progressActive = true;
    }

    @Override
    protected void onDestroy() {
        log.debug("audioPlayerActivity being destroyed", new Object[0]);
        super.onDestroy();
        // Stops the timer and removes both observers before the views go away.
        this.stopProgressTimer();
        // onCreate finishes early without an audio manager
        if (this.audioManager != null) {
            this.audioManager.removeObserver(this);
        }
        if (this.currentItem != null) {
            this.currentItem.removeObserver(this);
        }

        // A refreshLikeState task still queued then returns without touching the button.
        this.currentItem = null;
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Time spent is the stored total plus the current visit if the activity is resumed; for
        // example, 40,000 + 5,000 gives 45,000 ms.
        long totalTimeSpent = timeSpentMs;
        if (resumedAtMs > 0L) {
            totalTimeSpent += System.currentTimeMillis() - resumedAtMs;
        }

        Section section = null;
        if (this.audioManager != null) {
            section = this.audioManager.getSection();
        }

        if (section != null) {
            // The time is reported under the section's remoteid, and only when a section is known.
            SectionViewState.sectionEventBus.publish(new ItemTimeEvent(section.getSectionInfo().remoteid, totalTimeSpent));
        }

        // Always ends with RESULT_OK and an empty intent, whichever path calls finish.
        this.setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public final String getPageName() {
        return "audio_player";
    }

    @Override
    public final FlippingController getFlippingController() {
        // This screen has no flipping controller.
        return null;
    }

    static final class TimeFormat {
        /**
         * Splits ms into hours, minutes and seconds, pads only the seconds, and omits hours when
         * zero. For example, 3,725,000 ms gives "1:2:05" and 90,000 gives "1:30".
         */
        static String formatTime(long timeMs) {
            int hours = (int) (timeMs / 3600000L);
            long timeMsMinusHours = timeMs % 3600000L;
            int minutes = (int) timeMsMinusHours / 60000;
            long timeMsMinusMinutes = timeMsMinusHours % 60000L;
            int seconds = (int) timeMsMinusMinutes / 1000;
            return (hours > 0 ? hours + ":" : "") + minutes + ":" + (seconds < 10 ? "0" + seconds : String.valueOf(seconds));
        }

        static int computeProgress(int windowProgress, int duration) {
            // Takes a percent of the duration in whole seconds, truncated to seconds. For example,
            // 25 of 125,780 ms gives 0.25 × 125 = 31.25, then 31, then 31,000 ms.
            double percent = (double) windowProgress / 100.0D;
            int durationSec = duration / 1000;
            return (int) (percent * (double) durationSec) * 1000;
        }
    }
}
