// Stand-in for media3's DefaultAllocator under the short name the app calls.
package c1;

import androidx.media3.exoplayer.upstream.DefaultAllocator;

public final class e_2 {

    public final DefaultAllocator allocator;

    public e_2(boolean trimOnReset, int individualAllocationSize) {
        allocator = new DefaultAllocator(trimOnReset, individualAllocationSize);
    }
}
