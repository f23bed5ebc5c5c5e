/*
 * Checks the new-wallpaper prompt through NewWallpaperNotifier.maybeNotify, a tap on the home
 * wallpaper, and ActivityOpenLoading. A call that is due, with at least ten stored entries, a
 * network, airplane mode off and no Do Not Disturb, starts the list activity directly. The first
 * five such calls open the list. The sixth posts notification 2139 instead, resets pendingCount
 * and postpones the next prompt by 2520 minutes. pendingCount and a touch time are static, so each
 * test puts them back afterwards.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.plmaster.wallpaper.open.ActivityOpenLoading;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import livewallpaper.Host;
import plmaster.wallpaper.winter.R;
import prefs.PrefsProvider;
import prefs.WallpaperPreferences;

@RunWith(RobolectricTestRunner.class)
public class NewWallpaperNotifierTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private WallpaperService.Engine engine;

    @Before
    public void storeList() {
        // Ten entries, winter0.mp4 to winter9.mp4, the count the list-opening asserts expect.
        storeList(10);
    }

    @After
    public void leaveStaticsAsFound() throws Exception {
        // Static counters survive between tests in one process, so the next test starts again from
        // the first call.
        NewWallpaperNotifier.pendingCount = 0;
        if (engine == null) return;
        // Destroying the surface ends the home player; waiting for that keeps the next test from
        // meeting this test's player.
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertTrue(Host.runUntil(5000, () -> Host.homePlayer() == null));
        // Resets the home player's static last-touch time, so a later test's tap is judged without
        // this one's.
        ReflectionHelpers.setStaticField(Class.forName("livewallpaper.LiveWallpaperService$WallpaperPlayer"), "lastTouchTime", 0L);
    }

    private void storeList(int size) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < size; i++) list.put("winter" + i + ".mp4");
        // The same key and JSON-array form that WallpaperPreferences.getLocalList reads.
        PrefsProvider.getPreferences(app).edit().putString("l1", list.toString()).apply();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private static void assertOpensTheList(Intent intent) {
        assertEquals(ActivityOpenLoading.class.getName(), intent.getComponent().getClassName());
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        assertEquals(10, ((List<?>) intent.getSerializableExtra("l1")).size());
    }

    private static long nowMinute() {
        // The same epoch-minute arithmetic as setNextShowDelay; the asserts allow a delta of 1 in
        // case a minute boundary passes mid-test.
        return System.currentTimeMillis() / 60000;
    }

    @Test
    public void tapOnThePlayingHomeWallpaperOpensTheList() throws Exception {
        engine = Host.createEngine(false);
        engine.onVisibilityChanged(true);
        // The tap is sent only once the home player exists and is playing.
        assertTrue(Host.runUntil(5000, () -> Host.homePlayer() != null && Host.ask(Host.homePlayer(), Host.homePlayer()::isPlaying)));

        // A single ACTION_UP at the origin counts as a tap.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent[] started = new Intent[1];
        assertTrue(Host.runUntil(1000, () -> (started[0] = nextActivity()) != null));
        assertOpensTheList(started[0]);
    }

    @Test
    public void theListOpensInActivityOpenLoadingOnePerRow() {
        NewWallpaperNotifier.maybeNotify(app);

        // Builds the activity from the intent maybeNotify just started, so the list arrives the
        // way it would on a device.
        ActivityOpenLoading activity = Robolectric.buildActivity(ActivityOpenLoading.class, nextActivity()).setup().get();
        ListView rows = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(10, rows.getAdapter().getCount());
        // Row 3 shows the fourth stored entry, so the order is kept.
        assertEquals("winter3.mp4", ((TextView) rows.getAdapter().getView(3, null, rows)).getText().toString());
    }

    @Test
    public void nothingHappensWhenNotDueOfflineInAirplaneModeOrDoNotDisturb() {
        // One minute ahead: not yet due.
        WallpaperPreferences.setNextShowDelay(app, 1);
        NewWallpaperNotifier.maybeNotify(app);
        WallpaperPreferences.setNextShowDelay(app, 0);

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        NewWallpaperNotifier.maybeNotify(app);
        shadowOf(cm).setActiveNetworkInfo(network);

        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        NewWallpaperNotifier.maybeNotify(app);
        Settings.System.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);

        // Priority, alarms-only and total silence each count as Do Not Disturb.
        for (int filter : new int[] {NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                NotificationManager.INTERRUPTION_FILTER_ALARMS, NotificationManager.INTERRUPTION_FILTER_NONE}) {
            nm.setInterruptionFilter(filter);
            NewWallpaperNotifier.maybeNotify(app);
        }
        assertNull(nextActivity());
        assertEquals(0, NewWallpaperNotifier.pendingCount);
        // None of the blocked calls postponed anything: the stored minute is still the one the
        // zero delay set.
        assertEquals(nowMinute(), WallpaperPreferences.getNextShowMinute(app), 1);
    }

    @Test
    public void shortOrMissingListOnlyPostpones() {
        storeList(9);
        NewWallpaperNotifier.maybeNotify(app);
        // A list of nine is too short: nothing opens, but the prompt moves 2520 minutes ahead.
        assertEquals(nowMinute() + 2520, WallpaperPreferences.getNextShowMinute(app), 1);

        WallpaperPreferences.setNextShowDelay(app, 0);
        // With the list removed, getLocalList gives null, which is handled the same way as a short
        // list.
        PrefsProvider.getPreferences(app).edit().remove("l1").apply();
        NewWallpaperNotifier.maybeNotify(app);
        assertEquals(nowMinute() + 2520, WallpaperPreferences.getNextShowMinute(app), 1);
        assertNull(nextActivity());
    }

    @Test
    public void sixthCallPostsNotification2139AndCancelRemovesIt() throws Exception {
        // Each of the first five calls opens the list at once.
        for (int i = 0; i < 5; i++) {
            NewWallpaperNotifier.maybeNotify(app);
            assertOpensTheList(nextActivity());
        }
        NewWallpaperNotifier.maybeNotify(app);

        assertNull(nextActivity());
        // Posting resets pendingCount to 0 and postpones the next prompt by 2520 minutes.
        assertEquals(0, NewWallpaperNotifier.pendingCount);
        assertEquals(nowMinute() + 2520, WallpaperPreferences.getNextShowMinute(app), 1);
        Notification notification = shadowOf(nm).getNotification(2139);
        assertEquals("lwp", notification.getChannelId());
        assertEquals(app.getString(R.string.app_name), nm.getNotificationChannel("lwp").getName());
        assertEquals(R.drawable.ic_new, notification.getSmallIcon().getResId());
        assertEquals("NEW LIVE WALLPAPER", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        // The notification's tap target is the same list intent as the direct opening.
        assertOpensTheList(shadowOf(notification.contentIntent).getSavedIntent());

        NewWallpaperNotifier.cancelNotification(app);
        assertNull(shadowOf(nm).getNotification(2139));
    }

    @Test
    public void withNotificationsOffTheSixthCallOnlyPostpones() {
        shadowOf(nm).setNotificationsEnabled(false);
        // Counts five earlier calls, so this call is the sixth.
        NewWallpaperNotifier.pendingCount = 5;
        NewWallpaperNotifier.maybeNotify(app);

        // Even when nothing can be posted, the next prompt is still postponed.
        assertEquals(nowMinute() + 2520, WallpaperPreferences.getNextShowMinute(app), 1);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }
}
