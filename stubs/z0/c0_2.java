// Stand-in for media3's ProgressiveMediaSource.Factory under the short names the app calls.
package z0;

import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import h0.g0_2;

public final class c0_2 {

    public static final class b_2 {
        private final ProgressiveMediaSource.Factory factory;

        public b_2(DataSource.Factory dataSourceFactory) {
            factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        public p_2 b(g0_2 mediaItem) { return new p_2(factory.createMediaSource(mediaItem.mediaItem)); }
    }
}
