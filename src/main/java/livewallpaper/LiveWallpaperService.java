/*
 * Keeps a single process-wide WallpaperPlayer in a static volatile field, which owns a
 * HandlerThread where its ExoPlayer is built, loaded and controlled. The engine's constructor
 * creates that instance, visibility changes either resume or rebuild the player, hiding runs
 * checkPlayback, and destroy posts a teardown of the player, handlers, thread and instance. The
 * main thread and the player thread share the volatile state, visible and deadline fields. A
 * nonzero deadline marks an operation in flight, and listener callbacks clear it. A change to the
 * "w1" preference reloads the source, and a touch-up while playing may trigger a new-wallpaper
 * notification at most once per 5 s.
 */
package livewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import util.ConnectionUtils;
import util.StorageUtils;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import prefs.PrefsProvider;
import prefs.WallpaperPreferences;

import app.wallpaper.NewWallpaperNotifier;
import app.wallpaper.PlayerSources;

import androidx.media3.exoplayer.ExoPlayer;

import androidx.media3.exoplayer.source.MediaSource;

public class LiveWallpaperService implements WallpaperEngine {

    /**
     * IDLE follows player creation and PREPARING a source load. PLAYING and PAUSED follow play and
     * pause, SEEKTO marks a seek back to the start while hidden, and ERROR follows a player error.
     * A null state means the player was released.
     */
    private enum PlaybackState { IDLE, PREPARING, PLAYING, SEEKTO, PAUSED, ERROR }

    private static final class WallpaperPlayer {
        private Looper looper;
        private HandlerThread thread;
        private Handler handler;
        private Handler touchHandler;

        private ExoPlayer exoPlayer;
        private Context context;
        private String wallpaperUri;
        private String currentSource;

        /**
         * Volatile because the main-thread entry points read these while player-thread code writes
         * them.
         */
        private volatile PlaybackState state;
        private volatile boolean visible;

        /**
         * Zero means no operation pending; otherwise it is the millisecond time until which work
         * counts as in progress. For example, loadSource at t sets t+10000, and if no callback
         * clears it and the surface hides after t+10000, checkPlayback releases the player.
         */
        private volatile long deadline;

        /**
         * Earliest time at which the next touch may schedule an action; shared by all instances
         * because it is static.
         */
        private static long lastTouchTime = 0;

        /**
         * Throws if an instance already exists, the context is null or the surface is invalid;
         * these exceptions reach the LiveWallpaperService constructor.
         */
        private WallpaperPlayer(@Nullable Context context, @Nullable Surface surface) {

            if (WallpaperPlayer.getInstance() != null) {
                throw new RuntimeException("Not allowed. Please use getInstance() method");
            }

            if(context == null) {
                throw new RuntimeException("Context null in instance");
            }

            if (surface == null || !surface.isValid()) {
                throw new RuntimeException("Surface error in instance");
            }

            // Video priority is used from Android P onward, and urgent-display priority on older
            // versions.
            int priority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? Process.THREAD_PRIORITY_VIDEO
                    : Process.THREAD_PRIORITY_URGENT_DISPLAY;

            thread = new HandlerThread("MyLWP", priority);

            thread.start();

            looper = thread.getLooper();

            handler = new Handler(looper);
            touchHandler = new Handler(looper);

            this.context = context;
            this.wallpaperUri = WallpaperPreferences.getWallpaperUri(context);

            // Registered here and unregistered in teardownStatic.
            PrefsProvider.getPreferences(context).registerOnSharedPreferenceChangeListener(prefsListener);

            // Creation and loading are posted, so the player is built on the HandlerThread rather
            // than the calling thread. Until a listener callback clears the deadline, onVisible
            // leaves this pending work alone instead of building a second player.
            deadline = System.currentTimeMillis() + 10000;
            handler.post(() -> initialize(context, surface));
        }

        private void initialize(@NonNull Context context, @NonNull Surface surface) {
            createPlayer(context, surface);
            loadSource(context, wallpaperUri);
        }

        /**
         * Stop and reload are posted to the player thread. The listener returns early when the
         * handler, thread or looper is gone after teardown, when there is no player, or when the
         * new URI equals the source already loaded.
         */
        SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (prefs, key) -> {
            if(handler == null || thread == null || looper == null) return;

            if(prefs == null || key == null) return;

            // "w1" holds the URI of the selected wallpaper video
            if (key.equals("w1")) {
                // A missing value falls back to the bundled resource URI.
                wallpaperUri = prefs.getString(key, "android.resource://plmaster.wallpaper.winter/2131820545");

                if(exoPlayer == null || context == null || wallpaperUri.equals(currentSource)) return;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        exoPlayer.stop();
                        loadSource(context, wallpaperUri);
                    }
                });
            }
        };

        /**
         * Runs 10 ms after scheduling, so visibility and PLAYING are checked again before
         * notifying.
         */
        private void notifyNewWallpaper(@Nullable Context context) {
            if (visible && state == PlaybackState.PLAYING) {
                NewWallpaperNotifier.maybeNotify(context);
            }
        }

        /**
         * The instance is stored in the outer class's static volatile field.
         */
        private static WallpaperPlayer getInstance() {
            return LiveWallpaperService.getInstance();
        }

        private static void setInstance(WallpaperPlayer wallpaperPlayer) {
            LiveWallpaperService.setInstance(wallpaperPlayer);
        }

        /**
         * Double-checked locking on the class. If an instance already exists, nothing is created
         * and the caller shares it.
         */
        private static void createInstance(@Nullable Context context, @Nullable Surface surface) {
            if (getInstance() == null) {
                synchronized (WallpaperPlayer.class) {
                    if (getInstance() == null) {
                        setInstance(new WallpaperPlayer(context, surface));
                    }
                }
            }
        }

        /**
         * Builds a muted, looping player that crops to fill the surface. Its listener turns READY
         * and loading changes into play or pause according to visible, clearing deadline each
         * time.
         */
        private void createPlayer(@Nullable Context context, @Nullable Surface surface) {

            exoPlayer = new ExoPlayer.Builder(context)
                    .setLoadControl(PlayerSources.createLoadControl(context))
                    .build();

            exoPlayer.setVideoSurface(surface);

            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ONE);
            exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            exoPlayer.setVolume(0f);

            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // When ready, it plays if visible and pauses otherwise, including after a
                    // hidden seek in SEEKTO.
                    if (state == Player.STATE_READY) {
                        deadline = 0;
                        if (!visible && WallpaperPlayer.this.state == PlaybackState.SEEKTO) {
                            pausePlayback();
                        } else {
                            if (visible) {
                                resumePlayback();
                            } else {
                                pausePlayback();
                            }
                        }
                    }
                }

                @Override
                public void onIsLoadingChanged(boolean isLoading) {
                    deadline = 0;
                    // The loading change that follows an error keeps ERROR for checkPlayback.
                    if (WallpaperPlayer.this.state == PlaybackState.ERROR) return;
                    if (visible) {
                        resumePlayback();
                    } else {
                        // When hidden, a finished seek pauses, playback still running seeks to the
                        // start first, and any other state pauses while loading.
                        if (WallpaperPlayer.this.state == PlaybackState.SEEKTO) {
                            exoPlayer.pause();
                        } else if (WallpaperPlayer.this.state == PlaybackState.PLAYING) {
                            seekToStart();
                        } else if (isLoading) {
                            exoPlayer.pause();
                        }
                    }
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    // ERROR makes checkPlayback release the player and startIfReady ignore it.
                    WallpaperPlayer.this.state = PlaybackState.ERROR;
                    // the selected file is gone: fall back to the bundled wallpaper
                    if (error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
                        if (currentSource != null && !StorageUtils.exists(context, currentSource)) {
                            // Only the URI changes here; the next rebuild through onVisible and
                            // reinitialize loads it.
                            WallpaperPlayer.this.wallpaperUri = "android.resource://plmaster.wallpaper.winter/2131820545";
                        }
                    }
                }
            });

            // IDLE tells onResumeRequest that no source is loaded yet.
            state = PlaybackState.IDLE;
        }

        /**
         * Throttles touches to once per 5 s: a touch at t=0 schedules, one at 3000 ms is ignored,
         * and one after 5000 ms schedules again. The time is recorded even if the handler is
         * already gone.
         */
        private void scheduleTouchAction(@Nullable Context context) {
            if (lastTouchTime > System.currentTimeMillis()) return;
            lastTouchTime = System.currentTimeMillis() + 5000;

            if (touchHandler == null || thread == null || looper == null) return;

            touchHandler.removeCallbacksAndMessages(null);
            // Replaces any pending notification with one 10 ms later on the player thread.
            touchHandler.postDelayed(() -> notifyNewWallpaper(context), 10);
        }

        /**
         * Only ACTION_UP on a visible, playing instance counts.
         */
        public static void handleTouch(@Nullable Context context, @Nullable MotionEvent event) {
            if (context == null) return;

            if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
                // One read of the instance, which teardown on the player thread may clear meanwhile.
                WallpaperPlayer instance = getInstance();
                if (instance != null && instance.visible &&
                        instance.state == PlaybackState.PLAYING) {
                    instance.scheduleTouchAction(context);
                }
            }
        }

        private static void checkPlayer() {
            WallpaperPlayer instance = getInstance();
            if (instance != null) {
                instance.checkPlayback();
            }
        }

        /**
         * Runs on the thread reporting the hide, while the posted release or seek runs on the
         * player thread after 50 ms. State null only records the hide, and an error schedules a
         * release. An expired deadline is taken as a stalled operation and also releases the
         * player. A pending but unexpired operation only records the hide so its callback pauses,
         * and PLAYING seeks to the start so the listener pauses.
         */
        private void checkPlayback() {
            if (handler != null && looper != null && thread != null) {
                // A hide before a pending rebuild still clears visible, so the rebuilt player pauses.
                if (state == null) {
                    visible = false;
                    return;
                }

                if (state == PlaybackState.ERROR) {
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(this::hideAndRelease, 50);
                }

                if (exoPlayer == null) return;

                if (deadline != 0) {
                    if (deadline < System.currentTimeMillis()) {
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(this::stopAfterDelay, 50);
                    } else {
                        visible = false;
                    }
                } else {
                    if (WallpaperPlayer.this.state == PlaybackState.PLAYING) {
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(this::pauseAfterSeek, 50);
                    } else {
                        visible = false;
                    }
                }
            }
        }

        /**
         * Marks the wallpaper hidden and releases only the player, keeping thread and instance so
         * onVisible can rebuild.
         */
        private void hideAndRelease() {
            visible = false;
            releasePlayer();
        }

        private void stopAfterDelay() {
            visible = false;
            releasePlayer();
        }

        /**
         * The resulting loading or ready callback sees visible false and SEEKTO, and pauses.
         */
        private void pauseAfterSeek() {
            visible = false;
            seekToStart();
        }

        /**
         * The deadline marks the pause as in progress while it runs. A null state means the player
         * was released, so nothing changes. If visibility turned true meanwhile, playback resumes.
         */
        private void pausePlayback() {
            deadline = System.currentTimeMillis() + 10000;

            if (state != null) {
                if (exoPlayer != null) exoPlayer.pause();
                state = PlaybackState.PAUSED;
            }

            deadline = 0;

            if (visible) resumePlayback();
        }

        /**
         * Mirrors pausePlayback: it plays, then pauses again if the surface was hidden meanwhile.
         */
        private void resumePlayback() {
            deadline = System.currentTimeMillis() + 10000;

            if (state != null) {
                if (exoPlayer != null) exoPlayer.play();
                state = PlaybackState.PLAYING;
            }

            deadline = 0;

            if (!visible) pausePlayback();
        }

        /**
         * The URI must not be null, because uri.equals would throw. currentSource records what was
         * loaded for the preference check and the missing-file check. Playback starts only when
         * the listener reacts to readiness.
         */
        private void loadSource(@Nullable Context context, @Nullable String uri) {
            deadline = System.currentTimeMillis() + 10000;

            this.state = PlaybackState.PREPARING;

            MediaSource source;

            if (uri.equals("android.resource://plmaster.wallpaper.winter/2131820545")) {
                source = PlayerSources.createResourceSource(context, "android.resource://plmaster.wallpaper.winter/2131820545");
                currentSource = "android.resource://plmaster.wallpaper.winter/2131820545";
            } else {
                source = PlayerSources.createLocalSource(context, uri);
                currentSource = uri;
            }

            exoPlayer.setMediaSource(source);
            exoPlayer.prepare();
        }

        /**
         * Cancels pending player-thread work and nulls state so later steps treat the player as
         * gone. The deadline is cleared only when a player was actually released.
         */
        private void releasePlayer() {
            deadline = System.currentTimeMillis() + 10000;
            handler.removeCallbacksAndMessages(null);
            state = null;
            if (exoPlayer == null) return;
            exoPlayer.release();
            exoPlayer = null;
            deadline = 0;
        }

        /**
         * Nulling the handler makes the guards in other methods skip posting after teardown.
         */
        private void releaseHandler() {

            if (handler == null) return;

            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        private void releaseThread() {

            if (thread == null) return;

            thread.quit();
            thread = null;
        }

        private void releaseTouchHandler() {

            if (touchHandler == null) return;

            touchHandler.removeCallbacksAndMessages(null);
            touchHandler = null;
        }

        /**
         * Drops pending work and posts the teardown, so the release runs on the player thread
         * after the current task.
         */
        private static void scheduleTeardown(@Nullable Context context) {
            if (getInstance() == null || getInstance().handler == null || getInstance().thread == null || getInstance().looper == null)
                return;

            getInstance().handler.removeCallbacksAndMessages(null);
            getInstance().handler.post(() -> teardownStatic(context));
        }

        /**
         * Unregisters preferences first so no new reload gets posted, then releases player,
         * handlers, looper and thread. It clears the static instance last so it stays reachable
         * until the end. Quitting the looper lets this task finish before the loop stops.
         */
        private static void teardownStatic(@Nullable Context context) {
            if (getInstance() == null) return;

            getInstance().unregisterPrefs(context);
            getInstance().releasePlayer();
            getInstance().releaseTouchHandler();
            getInstance().releaseHandler();
            getInstance().releaseLooper();
            getInstance().releaseThread();
            getInstance().clearInstance();
        }

        private void releaseLooper() {
            if (looper == null) return;
            looper.quit();
            looper = null;
        }

        /**
         * A later LiveWallpaperService construction can then create a fresh instance.
         */
        private void clearInstance() {
            state = null;
            WallpaperPlayer.setInstance(null);
        }

        /**
         * A listener that cannot be unregistered only logs the exception.
         */
        private void unregisterPrefs(@Nullable Context context) {
            try {
                PrefsProvider.getPreferences(context).unregisterOnSharedPreferenceChangeListener(prefsListener);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        /**
         * Requires a live player. SEEKTO tells the listener to pause once the seek settles.
         */
        private void seekToStart() {
            deadline = System.currentTimeMillis() + 10000;
            state = PlaybackState.SEEKTO;
            exoPlayer.seekTo(0L);
        }

        /**
         * Visibility is set first so any in-flight callback resumes playback. A positive deadline
         * means work is pending and is left alone. An existing player is resumed; a released one
         * is rebuilt 50 ms later on the player thread.
         */
        private static void onVisible(@Nullable final Context context, @Nullable final Surface surface) {
            final WallpaperPlayer instance = getInstance();
            if (instance == null) return;

            instance.visible = true;

            if (instance.deadline > 0) return;

            if (instance.exoPlayer != null) {
                instance.startIfReady(context);
            } else if (instance.handler != null) {
                instance.deadline = System.currentTimeMillis() + 10000;
                instance.handler.removeCallbacksAndMessages(null);
                instance.handler.postDelayed(() -> reinitialize(context, surface), 50);
            }
        }

        /**
         * Runs on the player thread and loads wallpaperUri, which may already be the fallback set
         * after a missing-file error.
         */
        private static void reinitialize(@Nullable final Context context, @Nullable final Surface surface) {
            getInstance().createPlayer(context, surface);
            getInstance().loadSource(context, getInstance().wallpaperUri);
        }

        /**
         * Transitional, failed or released states are ignored. IDLE or PAUSED schedules a resume
         * 50 ms later; PLAYING only cancels pending work.
         */
        private void startIfReady(@Nullable final Context context) {
            if (
                    handler == null || looper == null || thread == null ||
                            state == null || state == PlaybackState.PREPARING ||
                            state == PlaybackState.SEEKTO || state == PlaybackState.ERROR
            ) return;

            if (exoPlayer == null) return;

            handler.removeCallbacksAndMessages(null);

            if (state == PlaybackState.IDLE ||
                    state == PlaybackState.PAUSED) {
                deadline = System.currentTimeMillis() + 10000;
                handler.postDelayed(() -> onDelayedResume(context), 50);
            }
        }

        private void onDelayedResume(@Nullable final Context context) {
            onResumeRequest(context);
        }

        /**
         * IDLE loads the source, and the listener then starts playback. PAUSED while still visible
         * resumes. Anything else pauses, such as a hide within those 50 ms.
         */
        private void onResumeRequest(@Nullable final Context context) {
            if (state == PlaybackState.IDLE) {
                loadSource(context, wallpaperUri);
            } else if (state == PlaybackState.PAUSED && visible) {
                resumePlayback();
            } else {
                pausePlayback();
            }
        }

        static void startPlayer(@Nullable Context context, @Nullable Surface surface) {
            createInstance(context, surface);
        }

        static void requestCheck() {
            checkPlayer();
        }

        static void scheduleTeardownFor(@Nullable Context context) {
            scheduleTeardown(context);
        }

        static void onVisibleStatic(@Nullable Context context, @Nullable Surface surface) {
            onVisible(context, surface);
        }
    }

    /**
     * Volatile so the double-checked creation and the cross-thread reads see the latest instance.
     */
    private static volatile WallpaperPlayer sInstance;



    public LiveWallpaperService(@Nullable Context context, @Nullable Surface surface) {

        ConnectionUtils.init();

        try {
            // Renames the calling thread; a SecurityException is only logged.
            Thread.currentThread().setName("lwp");
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        // Only the first construction with a valid context and surface creates the player; later
        // ones reuse it.
        WallpaperPlayer.startPlayer(context, surface);
    }

    @Override
    public void onTouchEvent(@Nullable Context context, @Nullable MotionEvent event) {
        WallpaperPlayer.handleTouch(context, event);
    }

    @Override
    public void onDestroy(@Nullable Context context) {
        // Teardown is asynchronous and happens on the player thread.
        WallpaperPlayer.scheduleTeardownFor(context);
    }

    @Override
    public void onSurfaceVisibilityChanged(@Nullable Context context, @Nullable Surface surface, boolean visible) {

        if (visible) {
            WallpaperPlayer.onVisibleStatic(context, surface);
        } else {
            // Hiding does not pause directly; checkPlayback decides between marking hidden,
            // seeking to start, or releasing.
            WallpaperPlayer.requestCheck();
        }
    }

    static WallpaperPlayer getInstance() {
        return sInstance;
    }

    static void setInstance(WallpaperPlayer wallpaperPlayer) {
        sInstance = wallpaperPlayer;
    }
}
