/*
 * Stands in for the Android wallpaper host in tests. It builds a VideoWallpaperService engine the
 * way the system would attach one, finds the players the engines create, and drives Robolectric's
 * paused main-looper clock. createEngine comes first; homePlayer and ask then reach the players,
 * and runUntil moves time on so that posted work and the player's own threads make progress.
 */
package livewallpaper;

import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import androidx.media3.exoplayer.ExoPlayer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The host's part: Android attaches an engine, and the clock runs. */
public class Host {

    /** A started VideoWallpaperService's engine with its surface created, as the host hands it on. */
    public static WallpaperService.Engine createEngine(boolean preview) throws Exception {
        // setupService creates the service and runs its onCreate, so onCreateEngine sees a started
        // service.
        WallpaperService service = Robolectric.setupService(VideoWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // The nested wrapper class is built through Unsafe.allocateInstance, so none of its
        // constructor runs. mIsPreview is the only field set on it, and it is the field the
        // engine's isPreview reads.
        java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        Object wrapper = ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(
                Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper"));
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        // onCreate runs before onSurfaceCreated, the order the host uses.
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        return engine;
    }

    /** The home screen's player, or null. */
    public static ExoPlayer homePlayer() {
        Object instance = ReflectionHelpers.getStaticField(LiveWallpaperService.class, "sInstance");
        return instance == null ? null : ReflectionHelpers.getField(instance, "exoPlayer");
    }

    /** Asks the player on its own thread, as ExoPlayer requires. */
    public static <T> T ask(ExoPlayer player, Callable<T> question) throws Exception {
        Looper looper = player.getApplicationLooper();
        // On the player's own thread the question runs directly, because posting it and then
        // blocking on get would wait on this same thread.
        if (looper.isCurrentThread()) return question.call();
        FutureTask<T> task = new FutureTask<>(question);
        new android.os.Handler(looper).post(task);
        // get throws TimeoutException if the looper has not run the task within 5 seconds.
        return task.get(5, TimeUnit.SECONDS);
    }

    /**
     * Lets Robolectric's clock run in 25 ms steps, each given 10 ms of real time for the player's
     * threads, until the condition holds, for at most maxMs of the clock.
     */
    public static boolean runUntil(long maxMs, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each step and once more after the last. With maxMs 5000
        // that makes 200 steps and 201 checks, with about 2 s of real sleep.
        for (long t = 0; t < maxMs; t += 25) {
            if (condition.call()) return true;
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return condition.call();
    }
}
