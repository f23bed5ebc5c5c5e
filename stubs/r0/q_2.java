// Stand-in for media3's ExoPlayer under the short name the app calls; hands every call on to a real ExoPlayer.
package r0;

import android.content.Context;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import h0.a1_2;
import h0.d1_2;
import z0.p_2;

public class q_2 extends ForwardingPlayer {

    private final ExoPlayer exoPlayer;

    q_2(ExoPlayer exoPlayer) {
        super(exoPlayer);
        this.exoPlayer = exoPlayer;
    }

    public void g(float volume) { setVolume(volume); }

    public void M(int repeatMode) { setRepeatMode(repeatMode); }

    public void b(int videoScalingMode) { exoPlayer.setVideoScalingMode(videoScalingMode); }

    public void i(Surface surface) { setVideoSurface(surface); }

    public void c(p_2 mediaSource) { exoPlayer.setMediaSource(mediaSource.source); }

    public void f() { prepare(); }

    public void h() { play(); }

    public void B(boolean playWhenReady) { setPlayWhenReady(playWhenReady); }

    public void y(long positionMs) { seekTo(positionMs); }

    public void a() { release(); }

    public Looper T() { return getApplicationLooper(); }

    /** Delivers the player's errors, state changes and loading changes to the app's listener, once each. */
    public void N(d1_2.d_2 listener) {
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException error) { listener.M(new a1_2(error)); }

            @Override
            public void onPlaybackStateChanged(int playbackState) { listener.N(playbackState); }

            @Override
            public void onIsLoadingChanged(boolean isLoading) { listener.o0(isLoading); }
        });
    }

    /** Stand-in for ExoPlayer.Builder. */
    public static final class b_2 {
        private final ExoPlayer.Builder builder;

        public b_2(Context context) { builder = new ExoPlayer.Builder(context); }

        public b_2 l(k_2 loadControl) {
            builder.setLoadControl(loadControl.loadControl);
            return this;
        }

        public q_2 f() { return new q_2(builder.build()); }
    }
}
