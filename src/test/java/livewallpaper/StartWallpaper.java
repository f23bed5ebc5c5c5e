/*
 * Prints, rather than asserts, what each engine's player does through a show, hide, show and
 * surface-destroy cycle, first for the home engine and then for the preview one. Host supplies the
 * engines and the clock. Each player is read through a Supplier because it can be replaced or
 * dropped between steps.
 */
package livewallpaper;

import android.content.Context;
import android.service.wallpaper.WallpaperService;
import androidx.media3.exoplayer.ExoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Supplier;

import prefs.PrefsProvider;

/**
 * The README's start (mvn -B test -Dtest=StartWallpaper [-Dwallpaper=path]): does the host's part
 * for a home-screen and a preview engine of VideoWallpaperService and prints what each plays.
 */
@RunWith(RobolectricTestRunner.class)
public class StartWallpaper {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String chosen = System.getProperty("wallpaper");
        // Without -Dwallpaper, the stored choice under w1 is left as it is.
        if (chosen != null) PrefsProvider.getPreferences(context).edit().putString("w1", chosen).apply();

        WallpaperService.Engine home = Host.createEngine(false);
        run("home", home, Host::homePlayer);
        WallpaperService.Engine preview = Host.createEngine(true);
        run("preview", preview, () -> ReflectionHelpers.getField(ReflectionHelpers.getField(preview, "wallpaperEngine"), "player"));
    }

    /**
     * runUntil's result is ignored, so a timeout only means the print shows whatever state the
     * player is in at that moment.
     */
    private static void run(String name, WallpaperService.Engine engine, Supplier<ExoPlayer> player) throws Exception {
        engine.onVisibilityChanged(true);
        Host.runUntil(5000, () -> isPlaying(player.get()));
        print(name + " shown", player.get());
        engine.onVisibilityChanged(false);
        // A condition that never holds just advances the clock the full 500 ms in 20 steps, which
        // lets the hide take effect.
        Host.runUntil(500, () -> false);
        print(name + " hidden", player.get());
        engine.onVisibilityChanged(true);
        Host.runUntil(5000, () -> isPlaying(player.get()));
        print(name + " shown again", player.get());
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        Host.runUntil(500, () -> player.get() == null);
        System.out.println(name + " destroyed: player " + (player.get() == null ? "released" : "still there"));
    }

    private static boolean isPlaying(ExoPlayer player) throws Exception {
        // A missing player counts as not playing; otherwise isPlaying is read on the player's
        // thread.
        return player != null && Host.ask(player, player::isPlaying);
    }

    private static void print(String what, ExoPlayer player) throws Exception {
        System.out.println(player == null ? what + ": no player" : Host.ask(player, () -> what + ": playing="
                + player.isPlaying() + " source=" + HomeWallpaperTest.source(player)));
    }
}
