// Stand-in for media3's PlaybackException under the short name the app calls.
package h0;

import androidx.media3.common.PlaybackException;

public class a1_2 extends Exception {

    /** The error code, e.g. 2005 file not found, 4001 decoder init failed. */
    public final int e;

    public a1_2(PlaybackException error) {
        super(error.getMessage(), error);
        e = error.errorCode;
    }
}
