/*
 * Tells whether a network is up and whether data is arriving fast, judged from the device-wide
 * received-byte counter. isBusy keeps the previous counter reading and its time in shared static
 * fields. init() sets that baseline, and each later isBusy call measures the rate since the call
 * before it.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.SystemClock;

public class ConnectionUtils {

    /** Received bytes per second above which the connection counts as busy. */
    private static final long BUSY_BYTES_PER_SECOND = 100 * 1024;

    // The previous sample. Both counters start at boot, so before init() the first sample is zero.
    private static long lastRxBytes = 0;
    private static long lastSampleTime = 0;

    public static synchronized void init() {
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastSampleTime = SystemClock.elapsedRealtime();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Data arrives fast: received bytes per second since the previous sample. Each call samples. */
    public static synchronized boolean isBusy(Context context) {
        long rxBytes = TrafficStats.getTotalRxBytes();
        long now = SystemClock.elapsedRealtime();
        long previousRxBytes = lastRxBytes;
        // At least one millisecond, so two samples taken in the same millisecond can't divide by
        // zero.
        long elapsed = Math.max(1, now - lastSampleTime);
        // The new sample is stored before any early return, so even an unsupported or offline call
        // moves the baseline.
        lastRxBytes = rxBytes;
        lastSampleTime = now;
        if (rxBytes == TrafficStats.UNSUPPORTED || previousRxBytes == TrafficStats.UNSUPPORTED) return false;
        if (!isConnected(context)) return false;
        // E.g. 1,000,000 bytes in 250 ms gives 1,000,000 * 1000 / 250 = 4,000,000 bytes per
        // second, far above the 102,400 limit.
        return (rxBytes - previousRxBytes) * 1000 / elapsed > BUSY_BYTES_PER_SECOND;
    }
}
