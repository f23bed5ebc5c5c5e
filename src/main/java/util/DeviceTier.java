/*
 * Sorts the device into two tiers by ActivityManager's low-RAM flag: OLD when the flag is set, NEW
 * otherwise.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;

public class DeviceTier {

    public enum Level { OLD, NEW }

    /** OLD on a low-RAM device, where players start later. */
    public static Level getTier(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager.isLowRamDevice() ? Level.OLD : Level.NEW;
    }
}
