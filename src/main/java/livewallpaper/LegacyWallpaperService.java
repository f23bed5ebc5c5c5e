/*
 * Plays the chosen wallpaper video on the wallpaper surface with an ExoPlayer that is rebuilt each
 * time the surface becomes visible and released when it is hidden. On devices whose tier is OLD,
 * creation is delayed by 500 ms when ConnectionUtils reports busy and by 250 ms otherwise, and the
 * delayed task builds the player only if the surface is still visible. A playback error shows a
 * restart toast and sets restartWarned; after that, a visibility change arriving while visible is
 * true only repeats the toast and keeps the current state.
 */
package livewallpaper;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import util.ConnectionUtils;
import util.DeviceTier;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import prefs.WallpaperPreferences;

import app.wallpaper.PlayerSources;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.exoplayer.source.MediaSource;

/**
 * Suppresses deprecation warnings, such as the one for the no-argument Handler constructor used
 * below.
 */
@SuppressWarnings("deprecation")
public class LegacyWallpaperService implements WallpaperEngine {

    /**
     * Last visibility passed to onSurfaceVisibilityChanged; the delayed creation tasks read it
     * when they run.
     */
    private boolean visible = false;
    private ExoPlayer player;
    /**
     * Holds the handler of a pending delayed creation so releaseHandler can cancel it.
     */
    private Handler handler;

    private boolean restartWarned = false;

    private void showRestartToast(Context context) {
        Toast.makeText(context, "Restart your Live Wallpaper", Toast.LENGTH_LONG).show();
        restartWarned = true;
    }

    /**
     * Returns true when there is no player or the caller is on the player's application looper
     * thread. Otherwise it posts releasePlayer to that looper and returns false, so the release
     * runs there instead.
     */
    private boolean isOnPlayerThread() {
        if (player == null) return true;

        if (Thread.currentThread() == player.getApplicationLooper().getThread()) return true;

        new Handler(player.getApplicationLooper()).post(this::releasePlayer);

        return false;
    }

    private void startPlayback(Context context, Surface surface) {
        if (context == null) return;

        if (surface != null && surface.isValid()) {
            String uri = WallpaperPreferences.getWallpaperUri(context);

            if (DeviceTier.getTier(context) == DeviceTier.Level.OLD) {

                if (ConnectionUtils.isBusy(context)) {
                    final int customDelay = 500;

                    // The no-argument constructor binds to the calling thread's looper, so the
                    // delayed creation runs on that thread.
                    handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (visible) {
                                createPlayer(context, surface, uri);
                            }
                        }
                    }, customDelay);
                } else {
                    final int customDelay = 250;

                    handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (visible) {
                                createPlayer(context, surface, uri);
                            }
                        }
                    }, customDelay);
                }
            } else {
                createPlayer(context, surface, uri);
            }
        }
    }

    /**
     * Cancels pending creation and releases any existing player first, so at most one player
     * exists. It loops one item, crops to fill the surface, and starts once prepared.
     */
    private void createPlayer(@Nullable Context context, @Nullable Surface surface, @NonNull String uri) {

        releaseHandler();

        onDestroy(context);

        player = new ExoPlayer.Builder(context)
                .setLoadControl(PlayerSources.createLoadControl(context))
                .build();

        player.setVideoSurface(surface);
        player.setRepeatMode(Player.REPEAT_MODE_ONE);
        player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                showRestartToast(context);
            }
        });

        MediaSource source;

        // The bundled resource URI is loaded as a resource source; any other URI goes through the
        // local source path.
        if ("android.resource://plmaster.wallpaper.winter/2131820545".equals(uri)) {
            source = PlayerSources.createResourceSource(context, "android.resource://plmaster.wallpaper.winter/2131820545");
        } else {
            source = PlayerSources.createLocalSource(context, uri);
        }

        player.setMediaSource(source);
        player.prepare();
        player.setPlayWhenReady(true);
    }

    private void releaseHandler() {
        if (handler == null) return;
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    private void releasePlayer() {
        if (player == null) return;

        if (!isOnPlayerThread()) return;

        // Playback is paused before stop and release; release is skipped here when
        // isOnPlayerThread hands it to the player thread.
        if (player.isPlaying()) player.pause();
        player.stop();
        player.release();
        player = null;
    }

    /**
     * Touch input has no effect in this engine.
     */
    @Override
    public void onTouchEvent(@Nullable Context context, @Nullable MotionEvent event) {
    }

    @Override
    public void onDestroy(@Nullable Context context) {
        releaseHandler();
        releasePlayer();
    }

    @Override
    public void onSurfaceVisibilityChanged(Context context, Surface surface, boolean visible) {

        if (this.visible && restartWarned) {
            showRestartToast(context);
            return;
        }

        this.visible = visible;

        // Visible starts a new player, possibly after a delay. Hidden cancels any delayed creation
        // and releases the current player.
        if (visible) {
            startPlayback(context, surface);
        } else {
            releaseHandler();
            onDestroy(context);
        }
    }

}
