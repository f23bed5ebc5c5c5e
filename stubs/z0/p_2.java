// Stand-in for media3's MediaSource under the short name the app calls.
package z0;

import androidx.media3.exoplayer.source.MediaSource;

public final class p_2 {

    public final MediaSource source;

    p_2(MediaSource source) { this.source = source; }
}
