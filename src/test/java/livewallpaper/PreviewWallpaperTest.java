/*
 * Robolectric tests of the preview engine's player lifecycle. Each test builds a preview engine
 * through Host, shows and hides it, and inspects the player held in the engine's private
 * wallpaperEngine field. The tests cover playback of the bundled video and release on hide. They
 * also cover delayed creation on low-RAM devices and while the connection is busy, and the toast
 * shown when the chosen file cannot be played.
 */
package livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.service.wallpaper.WallpaperService;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;

import prefs.PrefsProvider;
import util.ConnectionUtils;

@RunWith(RobolectricTestRunner.class)
public class PreviewWallpaperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private WallpaperService.Engine engine;

    @After
    public void destroy() {
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
    }

    private ExoPlayer player() {
        // Returns null once the preview engine has dropped its player, which the hide checks rely
        // on.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(engine, "wallpaperEngine"), "player");
    }

    @Test
    public void previewPlaysWhenShownAndReleasesWhenHidden() throws Exception {
        engine = Host.createEngine(true);
        engine.onVisibilityChanged(true);
        ExoPlayer player = player();

        assertTrue(Host.runUntil(5000, player::isPlaying));
        assertEquals(HomeWallpaperTest.BUNDLED, HomeWallpaperTest.source(player));

        engine.onVisibilityChanged(false);
        assertNull(player());
        // The player object kept from before the hide reports itself released, so hiding frees it
        // rather than only detaching it.
        assertTrue(ReflectionHelpers.getField(player, "playerReleased"));
    }

    @Test
    public void oldDeviceCreatesThePlayerLaterAndNotWhenHiddenMeanwhile() throws Exception {
        // On a low-RAM device the player appears only after 250 ms of clock time: it is absent at
        // 249 ms and present one millisecond later.
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        engine = Host.createEngine(true);

        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper(249, TimeUnit.MILLISECONDS);
        assertNull(player());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertNotNull(player());
        engine.onVisibilityChanged(false);

        // Busy: data arrives fast since the last sample.
        ShadowTrafficStats.setTotalRxBytes(0);
        // init takes the 0-byte baseline, and the 10,000,000 bytes set next count as arriving
        // since then, which raises the delay to 500 ms.
        ConnectionUtils.init();
        ShadowTrafficStats.setTotalRxBytes(10_000_000);
        engine.onVisibilityChanged(true);
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertNull(player());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertNotNull(player());
        engine.onVisibilityChanged(false);

        engine.onVisibilityChanged(true);
        // The engine is hidden 100 ms after being shown, before either delay has passed. A full
        // second later there is still no player, so hiding cancels the pending creation.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        engine.onVisibilityChanged(false);
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(player());
    }

    @Test
    public void playbackErrorShowsRestartToastAgainOnTheNextChange() throws Exception {
        // A path in the files directory that is never written, stored as the chosen wallpaper so
        // that playback fails.
        String gone = new File(context.getFilesDir(), "gone.mp4").getPath();
        PrefsProvider.getPreferences(context).edit().putString("w1", gone).apply();
        engine = Host.createEngine(true);
        engine.onVisibilityChanged(true);

        assertTrue(Host.runUntil(8000, () -> ShadowToast.shownToastCount() == 1));
        assertEquals("Restart your Live Wallpaper", ShadowToast.getTextOfLatestToast());
        engine.onVisibilityChanged(false);
        // Hiding after the error shows the same toast a second time.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
