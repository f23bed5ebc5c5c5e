/*
 * Plays a muted, looping video into a PlayerView, with at most one ExoPlayer alive at a time.
 * setVideo and setVideoDeferred lead to playSource. On old-tier devices the start is first delayed
 * by polling ConnectionUtils.isBusy. playSource then picks playDirect or playUri, which choose a
 * PlayerSources source and rebuild the player. When the player reaches READY, the listener calls
 * setPlaying(true). That starts playback, fires the onPlaybackStarted hook and saves the current
 * video id. destroy sets released, which stops later starts. It also drops the view, so an
 * instance can't be reused after it.
 */
package app.wallpaper;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import androidx.media3.ui.PlayerView;

import video.VideoLibrary;

import util.ConnectionUtils;
import util.DeviceTier;
import util.StorageUtils;

import androidx.media3.common.C;
import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;

import prefs.WallpaperPreferences;

import java.io.File;
import java.util.List;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.exoplayer.source.MediaSource;

public class VideoWallpaperPlayer {

    /**
     * Null before the first playable source and after releasePlayer.
     */
    private ExoPlayer player;

    private Context context;
    private PlayerView playerView;
    /**
     * Holds the last local file path or remote URI chosen by playUri. playDirect and the
     * bundled-resource branch leave it unchanged, so it can still name an earlier video.
     */
    private String currentPath;

    /**
     * Set only by destroy and never cleared. It guards playSource, deferred runs and setPlaying.
     */
    private boolean released;
    /**
     * Counts polling runs for a deferred start. Each setVideoDeferred call resets it, and
     * overlapping deferred calls share it.
     */
    private int retryCount;

    public VideoWallpaperPlayer(Context context, PlayerView playerView) {
        this.context = context;
        this.playerView = playerView;
        this.released = false;
    }

    /**
     * Hook with an empty body, called whenever setPlaying(true) proceeds. A subclass may override
     * it.
     */
    public void onPlaybackStarted() { }

    /**
     * Hook with an empty body. It is called only when a decoder fails to initialise.
     */
    public void onPlayerError() { }

    private void createPlayer() {
        // A player from an earlier setVideo is released, so only one plays into the view.
        releasePlayer();
        player = new ExoPlayer.Builder(context).build();
        // Muted, looped on a single item, and cropped to fill the view while keeping aspect ratio.
        player.setVolume(0.0F);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) {
                Player.Listener.super.onPlayerError(error);
                // Only decoder-initialisation failures reach the hook. Other playback errors are
                // passed on to the default listener method only.
                if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
                    VideoWallpaperPlayer.this.onPlayerError();
                }
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Player.Listener.super.onPlaybackStateChanged(playbackState);
                // STATE_READY triggers setPlaying(true), which also records the current video id.
                if (playbackState == Player.STATE_READY) {
                    replay();
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                Player.Listener.super.onPositionDiscontinuity(reason);
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                Player.Listener.super.onLoadingChanged(isLoading);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Player.Listener.super.onRepeatModeChanged(repeatMode);
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error) {
                Player.Listener.super.onPlayerErrorChanged(error);
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                Player.Listener.super.onTracksChanged(tracks);
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                Player.Listener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                Player.Listener.super.onTimelineChanged(timeline, reason);
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                Player.Listener.super.onMediaItemTransition(mediaItem, reason);
            }

            @Override
            public void onVolumeChanged(float volume) {
                Player.Listener.super.onVolumeChanged(volume);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
            }

            @Override
            public void onDeviceVolumeChanged(int volume, boolean muted) {
                Player.Listener.super.onDeviceVolumeChanged(volume, muted);
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
            }

            @Override
            public void onRenderedFirstFrame() {
                Player.Listener.super.onRenderedFirstFrame();
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
                Player.Listener.super.onSkipSilenceEnabledChanged(skipSilenceEnabled);
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
                Player.Listener.super.onDeviceInfoChanged(deviceInfo);
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                Player.Listener.super.onPlayWhenReadyChanged(playWhenReady, reason);
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Player.Listener.super.onPlaybackParametersChanged(playbackParameters);
            }

            @Override
            public void onMetadata(Metadata metadata) {
                Player.Listener.super.onMetadata(metadata);
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands availableCommands) {
                Player.Listener.super.onAvailableCommandsChanged(availableCommands);
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
                Player.Listener.super.onSurfaceSizeChanged(width, height);
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                Player.Listener.super.onCues(cueGroup);
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
                Player.Listener.super.onMediaMetadataChanged(mediaMetadata);
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                Player.Listener.super.onVideoSizeChanged(videoSize);
            }

            @Override
            public void onEvents(Player player, Player.Events events) {
                Player.Listener.super.onEvents(player, events);
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                Player.Listener.super.onIsLoadingChanged(isLoading);
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
                Player.Listener.super.onPlaybackSuppressionReasonChanged(playbackSuppressionReason);
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
                Player.Listener.super.onTrackSelectionParametersChanged(parameters);
            }

            @Override
            public void onCues(List<Cue> cues) {
                Player.Listener.super.onCues(cues);
            }
        });
        // The view is made visible and resumed before the new player is attached.
        playerView.setVisibility(View.VISIBLE);
        playerView.onResume();
        playerView.setPlayer(player);
    }

    /**
     * Tries sources in this order: the bundled resource URI, then a downloaded copy, then a remote
     * URI VideoLibrary reports as available. If none match, it returns before createPlayer, so the
     * current video keeps playing.
     */
    private void playUri(Context context, String uri) {
        if (uri == null) {
            return;
        }
        MediaSource mediaSource = null;
        if ("android.resource://plmaster.wallpaper.winter/2131820545".equals(uri)) {
            mediaSource = PlayerSources.createResourceSource(context, uri);
        } else if (StorageUtils.isDownloaded(context, uri)) {
            // The downloaded copy is looked up by the URI's last segment. For example, a URI
            // ending in /clips/abc.mp4 maps to abc.mp4 inside the video directory.
            String uriName = uri.substring(uri.lastIndexOf('/') + 1);
            String uriString = new File(StorageUtils.getVideoDir(context), uriName).getPath();
            mediaSource = PlayerSources.createLocalSource(context, uriString);
            currentPath = uriString;
        } else if (VideoLibrary.isAvailable(context, uri)) {
            mediaSource = PlayerSources.createRemoteSource(context, uri);
            currentPath = uri;
        }
        if (mediaSource == null) {
            return;
        }
        createPlayer();

        if (player != null) {
            player.setMediaSource(mediaSource);
            player.prepare();
        }
    }

    /**
     * Creates the player before checking the URI, so even a null URI replaces the old player with
     * an empty one. Any URI other than the bundled one goes to the cached remote source without an
     * availability check.
     */
    private void playDirect(Context context, String uri) {
        createPlayer();
        if (player == null || uri == null) {
            return;
        }
        MediaSource mediaSource;
        if ("android.resource://plmaster.wallpaper.winter/2131820545".equals(uri)) {
            mediaSource = PlayerSources.createResourceSource(context, "android.resource://plmaster.wallpaper.winter/2131820545");
        } else {
            mediaSource = PlayerSources.createRemoteSource(context, uri);
        }
        player.setMediaSource(mediaSource);
        player.prepare();
    }

    private void replay() {
        setPlaying(true);
    }

    /**
     * Pauses if playing, then stops and releases. player is nulled so setPlaying and later calls
     * see that no player exists.
     */
    private void releasePlayer() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        }
        player.stop();
        player.release();
        player = null;
    }

    /**
     * Returning after destroy prevents building a player for a view that is gone. The sources get
     * the application context.
     */
    private void playSource(String path, boolean isCached) {
        if (released) return;
        if (isCached) {
            playDirect(context.getApplicationContext(), path);
        } else {
            playUri(context.getApplicationContext(), path);
        }
    }

    public void setVideo(String path) {
        setVideoDeferred(path, false);
    }

    /**
     * Old-tier devices first try after 250 ms and retry every 250 ms while the connection is busy.
     * The fourth run plays regardless. Trace: runs 1 to 3 see busy and repost, and run 4 has
     * retryCount 4 > 3 and plays, about 1 s in. The no-argument Handler binds to the calling
     * thread's Looper, so this needs a looper thread.
     */
    public void setVideoDeferred(String path, boolean isCached) {
        if (DeviceTier.getTier(context) == DeviceTier.Level.OLD) {
            retryCount = 0;
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (isReleased()) {
                        return;
                    }
                    retryCount++;
                    if (!ConnectionUtils.isBusy(context) || retryCount > 3) {
                        playSource(path, isCached);
                    } else {
                        handler.postDelayed(this, 250);
                    }
                }
            };
            handler.postDelayed(runnable, 250);
        } else {
            playSource(path, isCached);
        }
    }

    private boolean isReleased() {
        return released;
    }

    /**
     * released is set first, so pending deferred runs and setPlaying calls return early. After
     * this call playerView is null.
     */
    public void destroy() {
        released = true;
        releasePlayer();
        playerView.onPause();
        playerView.setPlayer(null);
        playerView = null;
    }

    /**
     * Passing false pauses by clearing playWhenReady. Passing true also fires the hook and saves
     * the id.
     */
    public void setPlaying(boolean isPlaying) {
        if (player == null || released) {
            return;
        }
        player.setPlayWhenReady(isPlaying);
        if (isPlaying) {
            onPlaybackStarted();
            // Example: a path ending in /videos/sunset.mp4 saves sunset. The file name is expected
            // to be at least four characters long for these substring bounds.
            if (currentPath != null) {
                // File name without the four-character extension
                String videoId = currentPath.substring(currentPath.lastIndexOf('/') + 1, currentPath.length() - 4);
                WallpaperPreferences.setCurrentVideo(context, videoId);
            }
        }

    }
}
