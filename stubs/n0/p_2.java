// Stand-in for media3's FileDataSource.Factory under the short names the app calls.
package n0;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.FileDataSource;

public final class p_2 {

    public static final class b_2 implements DataSource.Factory {
        private final FileDataSource.Factory factory = new FileDataSource.Factory();

        @Override
        public DataSource createDataSource() { return factory.createDataSource(); }
    }
}
