// Stand-in for media3's DataSource under the short name the app calls; hands on to a real one.
package n0;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;

public class g_2 implements DataSource {

    private final DataSource dataSource;

    protected g_2(DataSource dataSource) { this.dataSource = dataSource; }

    @Override
    public void addTransferListener(TransferListener transferListener) { dataSource.addTransferListener(transferListener); }

    @Override
    public long open(DataSpec dataSpec) throws IOException { return dataSource.open(dataSpec); }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException { return dataSource.read(buffer, offset, length); }

    @Override
    public Uri getUri() { return dataSource.getUri(); }

    @Override
    public void close() throws IOException { dataSource.close(); }
}
