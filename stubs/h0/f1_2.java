// Stand-in for the default bodies of media3's Player.Listener methods: like them, each does nothing.
package h0;

import java.util.List;

public final class f1_2 {
    public static void a(d1_2.d_2 listener, d1_2.b_2 availableCommands) { }
    public static void b(d1_2.d_2 listener, j0.d_2 cueGroup) { }
    public static void c(d1_2.d_2 listener, List cues) { }
    public static void d(d1_2.d_2 listener, t_2 deviceInfo) { }
    public static void e(d1_2.d_2 listener, int reason, boolean isPlaying) { }
    public static void f(d1_2.d_2 listener, d1_2 player, d1_2.c_2 events) { }
    public static void g(d1_2.d_2 listener, boolean shuffleModeEnabled) { }
    public static void h(d1_2.d_2 listener, boolean isLoading) { }
    public static void i(d1_2.d_2 listener, boolean isLoading) { }
    public static void j(d1_2.d_2 listener, g0_2 mediaItem, int reason) { }
    public static void k(d1_2.d_2 listener, r0_2 mediaMetadata) { }
    public static void l(d1_2.d_2 listener, t0_2 metadata) { }
    public static void m(d1_2.d_2 listener, boolean playWhenReady, int reason) { }
    public static void n(d1_2.d_2 listener, c1_2 playbackParameters) { }
    public static void o(d1_2.d_2 listener, int playbackState) { }
    public static void p(d1_2.d_2 listener, int reason) { }
    public static void q(d1_2.d_2 listener, a1_2 error) { }
    public static void r(d1_2.d_2 listener, a1_2 error) { }
    public static void s(d1_2.d_2 listener, boolean playWhenReady, int playbackState) { }
    public static void t(d1_2.d_2 listener, int repeatMode) { }
    public static void u(d1_2.d_2 listener, d1_2.e_2 oldPosition, d1_2.e_2 newPosition, int reason) { }
    public static void v(d1_2.d_2 listener) { }
    public static void w(d1_2.d_2 listener, int playbackSuppressionReason) { }
    public static void x(d1_2.d_2 listener, boolean isPlaying) { }
    public static void y(d1_2.d_2 listener, boolean skipSilenceEnabled) { }
    public static void z(d1_2.d_2 listener, int width, int height) { }
    public static void A(d1_2.d_2 listener, r1_2 timeline, int reason) { }
    public static void B(d1_2.d_2 listener, z1_2 tracks) { }
    public static void C(d1_2.d_2 listener, c2_2 videoSize) { }
    public static void D(d1_2.d_2 listener, f2_2 trackSelectionParameters) { }
    public static void E(d1_2.d_2 listener, float volume) { }
}
