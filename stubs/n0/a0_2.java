// Stand-in for media3's RawResourceDataSource under the short name the app calls.
package n0;

import android.content.Context;

import androidx.media3.datasource.RawResourceDataSource;

public class a0_2 extends g_2 {

    public a0_2(Context context) { super(new RawResourceDataSource(context)); }
}
