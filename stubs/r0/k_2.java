// Stand-in for media3's DefaultLoadControl and its Builder under the short names the app calls.
package r0;

import androidx.media3.exoplayer.DefaultLoadControl;

import c1.e_2;

public final class k_2 {

    final DefaultLoadControl loadControl;

    private k_2(DefaultLoadControl loadControl) { this.loadControl = loadControl; }

    public static final class a_2 {
        private final DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();

        public a_2 c(int minBufferMs, int maxBufferMs, int playbackMs, int rebufferMs) {
            builder.setBufferDurationsMs(minBufferMs, maxBufferMs, playbackMs, rebufferMs);
            return this;
        }

        public a_2 b(e_2 allocator) {
            builder.setAllocator(allocator.allocator);
            return this;
        }

        public k_2 a() { return new k_2(builder.build()); }
    }
}
