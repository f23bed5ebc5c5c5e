/*
 * Runs the home-screen engine through Host and checks LiveWallpaperService's process-wide player.
 * It plays the chosen or bundled video muted and looping on its own thread, switches when the "w1"
 * choice changes, and rewinds and pauses when hidden. It falls back to the bundled video when the
 * chosen file is missing, and ends its thread when the surface goes. Player state is read through
 * Host.ask, and each test destroys its engine and waits until the static instance is cleared.
 */
package livewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.HandlerThread;
import android.service.wallpaper.WallpaperService;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import plmaster.wallpaper.winter.R;
import prefs.PrefsProvider;

@RunWith(RobolectricTestRunner.class)
public class HomeWallpaperTest {

    static final String BUNDLED = "android.resource://plmaster.wallpaper.winter/2131820545";

    private final Context context = RuntimeEnvironment.getApplication();
    private WallpaperService.Engine engine;

    @After
    public void destroy() throws Exception {
        if (engine != null) engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        // Both the home player and the static sInstance must be gone before the next test starts,
        // or that test would meet this test's player.
        assertTrue(Host.runUntil(5000, () -> Host.homePlayer() == null
                && ReflectionHelpers.getStaticField(LiveWallpaperService.class, "sInstance") == null));
    }

    private WallpaperService.Engine showHome() throws Exception {
        engine = Host.createEngine(false);
        engine.onVisibilityChanged(true);
        return engine;
    }

    static String source(ExoPlayer player) throws Exception {
        // The current item's URI, read through Host.ask like the other player queries here.
        return Host.ask(player, () -> player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    static boolean playing(String uri) throws Exception {
        ExoPlayer player = Host.homePlayer();
        return player != null && Host.ask(player, () -> player.isPlaying() && uri.equals(source(player)));
    }

    /** A copy of the bundled clip in the app's files, as a chosen video would be. */
    static String videoFile(Context context, String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (java.io.InputStream in = context.getResources().openRawResource(R.raw.wallpaper)) {
            // REPLACE_EXISTING lets a test copy the same name again.
            Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    private static boolean until(String uri) throws Exception {
        return Host.runUntil(8000, () -> playing(uri));
    }

    @Test
    public void homeScreenPlaysTheBundledVideoMutedAndLooping() throws Exception {
        showHome();

        assertTrue(until(BUNDLED));
        ExoPlayer player = Host.homePlayer();
        // Volume 0 and REPEAT_MODE_ONE mean muted and looping one clip.
        assertEquals(0f, Host.ask(player, player::getVolume), 0f);
        assertEquals(Player.REPEAT_MODE_ONE, (int) Host.ask(player, player::getRepeatMode));
        // Evaluated through Host.ask, so it checks the player's own thread, which must not be the
        // main thread.
        assertFalse(Host.ask(player, () -> Thread.currentThread() == context.getMainLooper().getThread()));
    }

    @Test
    public void newChoiceSwitchesVideoAndTheSameSourceDoesNotReload() throws Exception {
        showHome();
        assertTrue(until(BUNDLED));
        ExoPlayer player = Host.homePlayer();

        // The bundled video chosen while it plays: no stop, no reload.
        java.util.List<Integer> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records every playback state the player reports from here on.
        Host.ask(player, () -> {
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    states.add(state);
                }
            });
            return null;
        });
        PrefsProvider.getPreferences(context).edit().putString("w1", BUNDLED).apply();
        // Gives the player 300 ms to react; an empty list means it neither stopped nor reloaded.
        Host.runUntil(300, () -> false);
        assertTrue(states.isEmpty());

        String file = videoFile(context, "snow.mp4");
        PrefsProvider.getPreferences(context).edit().putString("w1", file).apply();
        // A different path under "w1" must switch playback to the copied file.
        assertTrue(until(file));
    }

    @Test
    public void hiddenRewindsAndPausesAndShownResumes() throws Exception {
        showHome();
        assertTrue(until(BUNDLED));
        ExoPlayer player = Host.homePlayer();
        long[] before = new long[1];
        // Waits until at least 500 ms have played, so a rewind can be measured.
        assertTrue(Host.runUntil(2000, () -> (before[0] = Host.ask(player, player::getCurrentPosition)) >= 500));

        engine.onVisibilityChanged(false);
        assertTrue(Host.runUntil(3000, () -> !Host.ask(player, player::getPlayWhenReady)));
        // Still paused 200 ms later, so nothing resumes it on its own.
        Host.runUntil(200, () -> false);
        assertFalse(Host.ask(player, player::getPlayWhenReady));
        // A position below the earlier one shows the player was rewound, not only paused.
        assertTrue(Host.ask(player, player::getCurrentPosition) < before[0]);

        engine.onVisibilityChanged(true);
        assertTrue(until(BUNDLED));
    }

    @Test
    public void chosenFileThatIsGoneFallsBackToTheBundledVideo() throws Exception {
        String gone = new File(context.getFilesDir(), "gone.mp4").getPath();
        PrefsProvider.getPreferences(context).edit().putString("w1", gone).apply();
        showHome();
        // 2005 is media3's file-not-found error, raised for the missing chosen file.
        assertTrue(Host.runUntil(8000, () -> {
            ExoPlayer player = Host.homePlayer();
            return player != null && Host.ask(player, () -> player.getPlayerError() != null
                    && player.getPlayerError().errorCode == 2005);
        }));

        engine.onVisibilityChanged(false);
        Host.runUntil(300, () -> false);
        // Hiding and then showing again makes the player start over, now on the bundled video.
        engine.onVisibilityChanged(true);
        assertTrue(until(BUNDLED));
    }

    @Test
    public void destroyReleasesTheThreadAndANewEngineStarts() throws Exception {
        showHome();
        assertTrue(until(BUNDLED));
        ExoPlayer player = Host.homePlayer();
        Object instance = ReflectionHelpers.getStaticField(LiveWallpaperService.class, "sInstance");
        // The player's HandlerThread, held by the process-wide instance.
        HandlerThread thread = ReflectionHelpers.getField(instance, "thread");

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        assertTrue(Host.runUntil(5000, () -> Host.homePlayer() == null));
        // The thread must end within 5 seconds, and its player must be released.
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertTrue(ReflectionHelpers.getField(player, "playerReleased"));

        // A fresh engine after the shutdown builds a new instance and plays again.
        showHome();
        assertTrue(until(BUNDLED));
    }
}
