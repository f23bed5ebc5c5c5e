/*
 * Decides whether to surface new live wallpapers, and how. maybeNotify passes through a series of
 * gates: the stored next-show minute, network connectivity, airplane mode, and on Android 6+ Do
 * Not Disturb. It then needs a saved list of at least 10 entries. After that, the static
 * pendingCount picks the action. The first five passing calls start ActivityOpenLoading directly
 * with the list. The sixth posts a notification instead and resets the counter. The notification
 * uses id 2139, which cancelNotification also uses.
 */
package app.wallpaper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.plmaster.wallpaper.open.ActivityOpenLoading;

import util.ConnectionUtils;

import prefs.WallpaperPreferences;

import java.util.ArrayList;
import java.util.List;

import plmaster.wallpaper.winter.R;

public class NewWallpaperNotifier {

    /**
     * Shared counter of passing maybeNotify calls since the last notification. Because it is a
     * static, the count lives only as long as the process does.
     */
    public static int pendingCount = 0;

    /**
     * Removes the notification posted by showNotification, since both use id 2139.
     */
    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(2139);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because this may start an activity from a non-activity
     * context. Copying into an ArrayList lets the list travel under extra "l1" as a Serializable.
     */
    private static Intent buildLaunchIntent(Context context, List<String> localList) {
        Intent intent = new Intent(context, ActivityOpenLoading.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("l1", new ArrayList<String>(localList));
        return intent;
    }

    /**
     * When the setting is unset, the 0 default counts as off.
     */
    private static boolean isAirplaneModeOn(Context context) {
        return Settings.System.getInt(
                context.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True for the priority, alarms or none filters. INTERRUPTION_FILTER_ALL and UNKNOWN count as
     * not filtering. The caller only calls this on API 23+, where getCurrentInterruptionFilter
     * exists.
     */
    private static boolean isInterruptionFilterOn(Context context) {
        NotificationManager service = context.getSystemService(NotificationManager.class);
        int filter = service.getCurrentInterruptionFilter();
        return filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY
                || filter == NotificationManager.INTERRUPTION_FILTER_ALARMS
                || filter == NotificationManager.INTERRUPTION_FILTER_NONE;
    }

    public static void maybeNotify(Context context) {
        // Compares the stored value with the current epoch minute. For example, a stored 100
        // against a current 99 returns without doing anything.
        if (WallpaperPreferences.getNextShowMinute(context) > (System.currentTimeMillis() / 60000)) {
            return;
        }
        if (!ConnectionUtils.isConnected(context)) {
            return;
        }
        if (isAirplaneModeOn(context)) {
            return;
        }
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && isInterruptionFilterOn(context)) {
            return;
        }
        List<String> localList = WallpaperPreferences.getLocalList(context);
        // A missing list, or one with fewer than 10 entries, postpones the next show by the same
        // 2520 delay. pendingCount is not touched in that case.
        if (localList == null || localList.size() < 10) {
            WallpaperPreferences.setNextShowDelay(context, 2520);
            return;
        }

        // Open the activity directly five times, then show a notification instead
        pendingCount++;
        // Trace from 0: calls 1 to 5 raise the count to 1 to 5 and launch. Call 6 raises it to 6,
        // notifies, and resets it to 0.
        if (5 >= pendingCount) {
            launchActivity(context, localList);
        } else {
            showNotification(context, localList);
            pendingCount = 0;
        }
    }

    private static void launchActivity(Context context, List<String> localList) {
        context.startActivity(buildLaunchIntent(context, localList));
    }

    private static void showNotification(Context context, List<String> localList) {
        // The delay is stored before the enabled check, so the next show is pushed back even when
        // notifications are off.
        WallpaperPreferences.setNextShowDelay(context, 2520);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.areNotificationsEnabled()) {
                return;
            }
        }

        // The "lwp" channel is created on every call, so it exists before the builder below posts
        // to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appName = context.getString(R.string.app_name);

            NotificationChannel notificationChannel = new NotificationChannel(
                    "lwp",
                    appName,
                    NotificationManager.IMPORTANCE_DEFAULT);

            notificationChannel.setDescription("new wallpaper");
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        PendingIntent pendingIntent = null;
        // Android 12+ requires an explicit mutability flag. FLAG_UPDATE_CURRENT refreshes the list
        // extra in an existing pending intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, 0,
                    buildLaunchIntent(context, localList), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getActivity(context, 0,
                    buildLaunchIntent(context, localList), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // With auto-cancel, the notification is removed when tapped.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "lwp")
                        .setSmallIcon(R.drawable.ic_new)
                        .setContentTitle("NEW LIVE WALLPAPER")
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);
        NotificationManagerCompat
                .from(context)
                .notify(2139, builder.build());
    }
}
