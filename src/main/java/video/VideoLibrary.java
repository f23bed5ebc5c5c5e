/*
 * Holds the process-wide SimpleCache for remote videos, an HTTP source for fetching what the cache
 * lacks, and a check of whether a video can play now. The cache is built lazily on the first
 * request, from the application context, so it outlives whichever activity or service asked.
 */
package video;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.ContentMetadata;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;

import util.ConnectionUtils;

/**
 * Remote wallpaper videos: one cache for the whole process, and where misses are fetched.
 */
public class VideoLibrary {

    /**
     * 200 MiB; past this, the least recently used cached spans are evicted.
     */
    private static final long MAX_CACHE_BYTES = 200L * 1024 * 1024;

    private static SimpleCache cache;

    /**
     * synchronized so two first calls can't each build a SimpleCache on the same folder, which
     * SimpleCache does not allow.
     */
    public static synchronized Cache getCache(Context context) {
        if (cache == null) {
            Context app = context.getApplicationContext();
            cache = new SimpleCache(new File(app.getCacheDir(), "videos"),
                    new LeastRecentlyUsedCacheEvictor(MAX_CACHE_BYTES), new StandaloneDatabaseProvider(app));
        }
        return cache;
    }

    public static DataSource.Factory getUpstreamFactory(Context context) {
        return new DefaultHttpDataSource.Factory();
    }

    /** Connected, or the cache already holds the whole video. */
    public static boolean isAvailable(Context context, String uri) {
        if (ConnectionUtils.isConnected(context)) return true;
        Cache videoCache = getCache(context);
        long length = ContentMetadata.getContentLength(videoCache.getContentMetadata(uri));
        // Offline, an unknown length comes back as -1 and fails length > 0; otherwise every byte
        // from 0 to the length must be cached under the uri as key.
        return length > 0 && videoCache.isCached(uri, 0, length);
    }
}
