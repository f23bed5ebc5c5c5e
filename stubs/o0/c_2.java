// Stand-in for media3's CacheDataSource.Factory under the short names the app calls.
package o0;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;

public final class c_2 {

    public static final class c_3 implements DataSource.Factory {
        private final CacheDataSource.Factory factory = new CacheDataSource.Factory();

        public c_3 f(Cache cache) {
            factory.setCache(cache);
            return this;
        }

        public c_3 g(DataSource.Factory upstreamFactory) {
            factory.setUpstreamDataSourceFactory(upstreamFactory);
            return this;
        }

        @Override
        public DataSource createDataSource() { return factory.createDataSource(); }
    }
}
