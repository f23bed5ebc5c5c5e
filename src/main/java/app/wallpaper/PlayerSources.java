package app.wallpaper;

import android.content.Context;

import video.VideoLibrary;

import h0.g0_2;

import n0.a0_2;
import n0.g_2;

import r0.k_2;

import z0.c0_2;
import z0.p_2;

public class PlayerSources {

    private static g_2 createDataSourceFactory(Context context) {
        return new a0_2(context);
    }

    public static p_2 createResourceSource(Context context, String uri) {
        // The supplier builds a new data source factory from the context each time one is
        // requested.
        return new c0_2.b_2(() -> PlayerSources.createDataSourceFactory(context))
                .b(g0_2.c(uri));
    }

    public static p_2 createRemoteSource(Context context, String uri) {
        // Reads are served from the VideoLibrary cache, and misses go to its upstream factory.
        o0.c_2.c_3 cachedDataSourceFactory = new o0.c_2.c_3()
                .f(VideoLibrary.getCache(context))
                .g(VideoLibrary.getUpstreamFactory(context));
        return new c0_2.b_2(cachedDataSourceFactory).b(g0_2.c(uri));
    }

    public static p_2 createLocalSource(Context context, String path) {
        p_2 mediaSource = new c0_2.b_2(new n0.p_2.b_2()).b(g0_2.c(path));
        return mediaSource;
    }

    public static k_2 createLoadControl(Context context) {
        // These are 2000, 4000, 1000 and 2000. The value below is 20 × 1024 = 20480.
        return new k_2.a_2()
                .c(
                        2 * 1000,
                        4 * 1000,
                        1 * 1000,
                        2 * 1000
                ).b(new c1.e_2(true, 20 * 1024))
                .a();
    }
}
