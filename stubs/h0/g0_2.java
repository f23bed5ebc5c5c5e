// Stand-in for media3's MediaItem under the short name the app calls.
package h0;

import androidx.media3.common.MediaItem;

public final class g0_2 {

    public final MediaItem mediaItem;

    private g0_2(MediaItem mediaItem) { this.mediaItem = mediaItem; }

    public static g0_2 c(String uri) { return new g0_2(MediaItem.fromUri(uri)); }
}
