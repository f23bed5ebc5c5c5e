// Stand-in for media3's Player under the short names the app calls: d_2 is Player.Listener,
// b_2 Commands, c_2 Events, e_2 PositionInfo (types only).
package h0;

import java.util.List;

public interface d1_2 {

    /** Player.Listener: every method does nothing unless overridden. */
    interface d_2 {
        default void M(a1_2 error) { }
        default void N(int playbackState) { }
        default void o0(boolean isLoading) { }
        default void A(int reason) { }
        default void C(boolean isLoading) { }
        default void D(int repeatMode) { }
        default void F(a1_2 error) { }
        default void G(z1_2 tracks) { }
        default void H(boolean shuffleModeEnabled) { }
        default void I(r1_2 timeline, int reason) { }
        default void K(g0_2 mediaItem, int reason) { }
        default void L(float volume) { }
        default void R(boolean isPlaying) { }
        default void S(int reason, boolean isPlaying) { }
        default void T(boolean playWhenReady, int playbackState) { }
        default void Y(e_2 oldPosition, e_2 newPosition, int reason) { }
        default void Z() { }
        default void b(boolean skipSilenceEnabled) { }
        default void d0(t_2 deviceInfo) { }
        default void e0(boolean playWhenReady, int reason) { }
        default void f(c1_2 playbackParameters) { }
        default void h(t0_2 metadata) { }
        default void h0(b_2 availableCommands) { }
        default void i0(int width, int height) { }
        default void k(j0.d_2 cueGroup) { }
        default void l0(r0_2 mediaMetadata) { }
        default void m0(c2_2 videoSize) { }
        default void n0(d1_2 player, c_2 events) { }
        default void r(int playbackSuppressionReason) { }
        default void s(f2_2 trackSelectionParameters) { }
        default void t(List cues) { }
    }

    final class b_2 {
    }

    final class c_2 {
    }

    final class e_2 {
    }
}
