/*
 * Builds Media3 media sources and a load control for wallpaper playback. There are three sources:
 * a bundled raw resource, a remote URI read through the VideoLibrary cache with its upstream
 * factory, and a local file. Each call builds a fresh ProgressiveMediaSource for a single URI.
 */
package app.wallpaper;

import android.content.Context;

import video.VideoLibrary;

import androidx.media3.common.MediaItem;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.datasource.RawResourceDataSource;
import androidx.media3.datasource.cache.CacheDataSource;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

public class PlayerSources {

    private static DataSource createDataSource(Context context) {
        return new RawResourceDataSource(context);
    }

    public static MediaSource createResourceSource(Context context, String uri) {
        // The supplier builds a new data source from the context each time one is
        // requested.
        return new ProgressiveMediaSource.Factory(() -> PlayerSources.createDataSource(context))
                .createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * Reads are served from the VideoLibrary cache. Misses go to the upstream factory, and
     * CacheDataSource writes what it fetches into the cache.
     */
    public static MediaSource createRemoteSource(Context context, String uri) {
        CacheDataSource.Factory cachedDataSourceFactory = new CacheDataSource.Factory()
                .setCache(VideoLibrary.getCache(context))
                .setUpstreamDataSourceFactory(VideoLibrary.getUpstreamFactory(context));
        return new ProgressiveMediaSource.Factory(cachedDataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }

    public static MediaSource createLocalSource(Context context, String path) {
        return new ProgressiveMediaSource.Factory(new FileDataSource.Factory()).createMediaSource(MediaItem.fromUri(path));
    }

    /**
     * Buffers are kept short: 2 s minimum, 4 s maximum, 1 s before playback starts, and 2 s after
     * a rebuffer. The allocator trims on reset and hands out 20 KiB segments.
     */
    public static DefaultLoadControl createLoadControl(Context context) {
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        2 * 1000,
                        4 * 1000,
                        1 * 1000,
                        2 * 1000
                ).setAllocator(new DefaultAllocator(true, 20 * 1024))
                .build();
    }
}
