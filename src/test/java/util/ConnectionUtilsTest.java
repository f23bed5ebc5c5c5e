/*
 * Checks ConnectionUtils.isBusy against Robolectric's traffic counter and clock. init samples a
 * zero baseline, and then each step moves the clock one second and sets a new cumulative total of
 * received bytes.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ConnectionUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private boolean busyAfterASecondWith(int rxBytes) {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowTrafficStats.setTotalRxBytes(rxBytes);
        return ConnectionUtils.isBusy(context);
    }

    @Test
    public void busyOnlyWhileConnectedDataArrivesFasterThanTheThreshold() {
        ShadowTrafficStats.setTotalRxBytes(0);
        ConnectionUtils.init();

        // A total of 50,000 bytes after a second is not busy but 500,000 is. A total of -1 is not
        // busy, and with no active network 5,000,000 is not busy either.
        assertFalse(busyAfterASecondWith(50_000));
        assertTrue(busyAfterASecondWith(500_000));
        assertFalse(busyAfterASecondWith(-1));

        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(busyAfterASecondWith(5_000_000));
    }
}
