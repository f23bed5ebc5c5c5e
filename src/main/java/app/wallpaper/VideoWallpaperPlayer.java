package app.wallpaper;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import androidx.media3.ui.PlayerView;

import video.VideoLibrary;

import util.ConnectionUtils;
import util.DeviceTier;
import util.StorageUtils;

import h0.a1_2;
import h0.c1_2;
import h0.c2_2;
import h0.d1_2;
import h0.f1_2;
import h0.f2_2;
import h0.g0_2;
import h0.r0_2;
import h0.r1_2;
import h0.t0_2;
import h0.t_2;
import h0.z1_2;

import j0.d_2;

import prefs.WallpaperPreferences;

import java.io.File;
import java.util.List;

import r0.q_2;

import z0.p_2;

/**
 * Plays a video into a PlayerView. After destroy() sets released, deferred starts and setPlaying
 * calls do nothing.
 */
public class VideoWallpaperPlayer {

    private q_2 player;

    private Context context;
    private PlayerView playerView;
    private String currentPath;

    private boolean released;
    private int retryCount;

    public VideoWallpaperPlayer(Context context, PlayerView playerView) {
        this.context = context;
        this.playerView = playerView;
        this.released = false;
    }

    public void onPlaybackStarted() { }

    public void onPlayerError() { }

    private void createPlayer() {
        // A player from an earlier setVideo is released, so only one plays into the view.
        releasePlayer();
        player = new q_2.b_2(context).f();
        player.g(0.0F);
        player.M(1);
        player.b(2);
        player.N(new d1_2.d_2() {
            @Override
            public void M(a1_2 error) {
                f1_2.q(this, error);
                // Only error code 4001 reaches onPlayerError. Other errors go only to the
                // delegate.
                if (error.e == 4001) {
                    onPlayerError();
                }
            }

            @Override
            public void N(int playbackState) {
                f1_2.o(this, playbackState);
                // State 3 triggers setPlaying(true), which also records the current video id.
                if (playbackState == 3) {
                    replay();
                }
            }

            @Override
            public void A(int innerTimeline) {
                f1_2.p(this, innerTimeline);
            }

            @Override
            public void C(boolean playing) {
                f1_2.i(this, playing);
            }

            @Override
            public void D(int repeatMode) {
                f1_2.t(this, repeatMode);
            }

            @Override
            public void F(a1_2 error) {
                f1_2.r(this, error);
            }

            @Override
            public void G(z1_2 trackGroup) {
                f1_2.B(this, trackGroup);
            }

            @Override
            public void H(boolean shuffleModeEnabled) {
                f1_2.g(this, shuffleModeEnabled);
            }

            @Override
            public void I(r1_2 timeline, int reason) {
                f1_2.A(this, timeline, reason);
            }

            @Override
            public void K(g0_2 mediaItem, int reason) {
                f1_2.j(this, mediaItem, reason);
            }

            @Override
            public void L(float vol) {
                f1_2.E(this, vol);
            }

            @Override
            public void R(boolean isPlaying) {
                f1_2.x(this, isPlaying);
            }

            @Override
            public void S(int reason, boolean isPlaying) {
                f1_2.e(this, reason, isPlaying);
            }

            @Override
            public void T(boolean isPlaying, int playbackState) {
                f1_2.s(this, isPlaying, playbackState);
            }

            @Override
            public void Y(d1_2.e_2 oldPosition, d1_2.e_2 newPosition, int reason) {
                f1_2.u(this, oldPosition, newPosition, reason);
            }

            @Override
            public void Z() {
                f1_2.v(this);
            }

            @Override
            public void b(boolean skipSilenceEnabled) {
                f1_2.y(this, skipSilenceEnabled);
            }

            @Override
            public void d0(t_2 playWhenReady) {
                f1_2.d(this, playWhenReady);
            }

            @Override
            public void e0(boolean playWhenReady, int reason) {
                f1_2.m(this, playWhenReady, reason);
            }

            @Override
            public void f(c1_2 playbackParameters) {
                f1_2.n(this, playbackParameters);
            }

            @Override
            public void h(t0_2 cues) {
                f1_2.l(this, cues);
            }

            @Override
            public void h0(d1_2.b_2 player) {
                f1_2.a(this, player);
            }

            @Override
            public void i0(int width, int height) {
                f1_2.z(this, width, height);
            }

            @Override
            public void k(d_2 cueGroup) {
                f1_2.b(this, cueGroup);
            }

            @Override
            public void l0(r0_2 error) {
                f1_2.k(this, error);
            }

            @Override
            public void m0(c2_2 errors) {
                f1_2.C(this, errors);
            }

            @Override
            public void n0(d1_2 player, d1_2.c_2 events) {
                f1_2.f(this, player, events);
            }

            @Override
            public void o0(boolean releaseOnceFinished) {
                f1_2.h(this, releaseOnceFinished);
            }

            @Override
            public void r(int shuffleModeEnabled) {
                f1_2.w(this, shuffleModeEnabled);
            }

            @Override
            public void s(f2_2 extras) {
                f1_2.D(this, extras);
            }

            @Override
            public void t(List metadata) {
                f1_2.c(this, metadata);
            }
        });
        playerView.setVisibility(View.VISIBLE);
        playerView.onResume();
        playerView.setPlayer(player);
    }

    private void playUri(Context context, String uri) {
        if (uri == null) {
            return;
        }
        p_2 mediaSource = null;
        // The bundled resource URI plays from resources. A downloaded file plays from the video
        // directory, and other URIs stream only if VideoLibrary reports them available. Otherwise
        // no player is created.
        if ("android.resource://plmaster.wallpaper.winter/2131820545".equals(uri)) {
            mediaSource = PlayerSources.createResourceSource(context, uri);
        } else if (StorageUtils.isDownloaded(context, uri)) {
            // The file name is the text after the last slash. For example, ".../clips/snow.mp4"
            // gives "snow.mp4".
            String uriName = uri.substring(uri.lastIndexOf('/') + 1);
            String uriString = new File(StorageUtils.getVideoDir(context), uriName).getPath();
            mediaSource = PlayerSources.createLocalSource(context, uriString);
            // currentPath is left unchanged for the bundled resource, so setPlaying keeps
            // recording the previous video.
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
            player.c(mediaSource);
            player.f();
        }
    }

    private void playDirect(Context context, String uri) {
        createPlayer();
        if (player == null || uri == null) {
            return;
        }
        p_2 mediaSource;
        // Any URI other than the bundled resource is streamed through the cache, with no download
        // or availability check.
        if ("android.resource://plmaster.wallpaper.winter/2131820545".equals(uri)) {
            mediaSource = PlayerSources.createResourceSource(context, "android.resource://plmaster.wallpaper.winter/2131820545");
        } else {
            mediaSource = PlayerSources.createRemoteSource(context, uri);
        }
        player.c(mediaSource);
        player.f();
    }

    private void replay() {
        setPlaying(true);
    }

    private void releasePlayer() {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
        }
        player.stop();
        player.a();
        player = null;
    }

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

    public void setVideoDeferred(String path, boolean isCached) {
        // On OLD-tier devices the start is polled every 250 ms while the connection is busy.
        // Attempts 1 to 3 repost, and attempt 4 plays anyway, so the start waits at most about
        // 1000 ms.
        if (DeviceTier.getTier(context) == DeviceTier.Level.OLD) {
            retryCount = 0;
            // The Handler binds to the calling thread's Looper, so this must be called from a
            // thread that has one.
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Stops polling once destroy() has run.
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

    public void destroy() {
        // released is set first, so a pending poll or a later setPlaying returns without touching
        // the player.
        released = true;
        releasePlayer();
        playerView.onPause();
        playerView.setPlayer(null);
        playerView = null;
    }

    public void setPlaying(boolean isPlaying) {
        if (player == null || released) {
            return;
        }
        player.B(isPlaying);
        if (isPlaying) {
            onPlaybackStarted();
            if (currentPath != null) {
                // File name without the four-character extension
                String videoId = currentPath.substring(currentPath.lastIndexOf('/') + 1, currentPath.length() - 4);
                WallpaperPreferences.setCurrentVideo(context, videoId);
            }
        }

    }
}
