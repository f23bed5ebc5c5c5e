/*
 * Drives VideoWallpaperPlayer in a plain activity with a PlayerView and checks where each video
 * comes from. A file in StorageUtils' video folder is used when it matches the URI's last segment;
 * otherwise the video streams through VideoLibrary's cache; offline with nothing cached, no player
 * is made. A local HTTP server supplies the remote clip, and a registered failing decoder provokes
 * error 4001. The received-byte counter is set by hand to make the connection look busy. The
 * player's private fields are read with ReflectionHelpers.
 */
package app.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.view.Surface;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import livewallpaper.Host;
import plmaster.wallpaper.winter.R;
import prefs.PrefsProvider;
import util.ConnectionUtils;
import util.StorageUtils;
import video.VideoLibrary;

@RunWith(RobolectricTestRunner.class)
public class VideoWallpaperPlayerTest {

    /**
     * The same default string that WallpaperPreferences returns while no wallpaper is chosen.
     */
    private static final String BUNDLED = "android.resource://plmaster.wallpaper.winter/2131820545";

    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private PlayerView playerView;
    private VideoWallpaperPlayer wallpaperPlayer;
    private HttpServer server;
    private int playerErrors;

    @Before
    public void showPlayerView() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        playerView = new PlayerView(activity);
        activity.setContentView(playerView);
        wallpaperPlayer = newPlayer();
    }

    private VideoWallpaperPlayer newPlayer() {
        return new VideoWallpaperPlayer(activity, playerView) {
            @Override
            public void onPlayerError() {
                playerErrors++;
            }
        };
    }

    @After
    public void destroy() {
        // A test may already have destroyed the player, so destroy runs only while "released" is
        // still false.
        if (!ReflectionHelpers.<Boolean>getField(wallpaperPlayer, "released")) wallpaperPlayer.destroy();
        if (server != null) server.stop(0);
    }

    private ExoPlayer player() {
        return ReflectionHelpers.getField(wallpaperPlayer, "player");
    }

    private boolean playing() throws Exception {
        // Waits up to 8 seconds for a player to exist and be playing.
        return Host.runUntil(8000, () -> player() != null && player().isPlaying());
    }

    private String currentVideo() {
        return PrefsProvider.getPreferences(app).getString("currentVideo", null);
    }

    private byte[] clip() throws Exception {
        try (InputStream in = app.getResources().openRawResource(R.raw.wallpaper)) {
            return in.readAllBytes();
        }
    }

    private File download(String name) throws Exception {
        File file = new File(StorageUtils.getVideoDir(app), name);
        // Writes the bundled clip under the given name, so setVideo finds a downloaded copy.
        Files.write(file.toPath(), clip());
        return file;
    }

    /** Serves the clip under /videos/{name} on this machine, with byte ranges; other paths get 404. */
    private String serve(String name) throws Exception {
        byte[] clip = clip();
        // Port 0 lets the system pick a free loopback port, which is read back for the URI.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (!exchange.getRequestURI().getPath().equals("/videos/" + name)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            String range = exchange.getRequestHeaders().getFirst("Range");
            int start = 0;
            int end = clip.length - 1;
            if (range != null) {
                // E.g. "bytes=100-" splits into "100" and "", because a limit of -1 keeps the
                // trailing empty piece; end then stays at the last byte.
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                start = Integer.parseInt(bounds[0]);
                if (!bounds[1].isEmpty()) end = Math.min(end, Integer.parseInt(bounds[1]));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + clip.length);
            }
            // A ranged request gets 206 with the Content-Range just set; a request without Range
            // gets the whole clip with 200.
            exchange.sendResponseHeaders(range == null ? 200 : 206, end - start + 1);
            exchange.getResponseBody().write(clip, start, end - start + 1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/videos/" + name;
    }

    @Test
    public void remoteVideoPlaysThroughTheCacheAndItsIdIsStored() throws Exception {
        String uri = serve("aurora.mp4");
        wallpaperPlayer.setVideo(uri);

        assertTrue(playing());
        assertSame(player(), playerView.getPlayer());
        // The stored id is the last path segment without its extension.
        assertEquals("aurora", currentVideo());
        // Bytes held under the URI as key show that the stream went through the shared cache.
        assertTrue(VideoLibrary.getCache(app).getCachedBytes(uri, 0, Long.MAX_VALUE) > 0);
    }

    @Test
    public void downloadedFilePlaysFromTheVideoFolder() throws Exception {
        File file = download("frost.mp4");
        // The host and port don't matter: frost.mp4 is already in the video folder, so it plays
        // from its file path.
        wallpaperPlayer.setVideo("http://127.0.0.1/videos/frost.mp4");

        assertTrue(playing());
        assertEquals(file.getPath(), player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals("frost", currentVideo());
    }

    @Test
    public void unavailableRemoteVideoCreatesNoPlayer() {
        // No active network and nothing cached, so VideoLibrary.isAvailable is false.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        wallpaperPlayer.setVideo("http://127.0.0.1/videos/thaw.mp4");

        assertNull(player());
        assertNull(playerView.getPlayer());
    }

    @Test
    public void onlyDecoderInitError4001ReachesOnPlayerError() throws Exception {
        // Served for another name: HTTP 404 is error 2004.
        wallpaperPlayer.setVideo(serve("aurora.mp4").replace("aurora", "thaw"));
        assertTrue(Host.runUntil(8000, () -> player().getPlayerError() != null));
        assertEquals(2004, player().getPlayerError().errorCode);
        // A failed download does not reach onPlayerError.
        assertEquals(0, playerErrors);
        ExoPlayer first = player();

        // An H.264 decoder that fails to configure: error 4001.
        MediaCodecUtil.clearDecoderInfoCache();
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 64, 64);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("failing.avc").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        // onConfigured throwing makes configuring the decoder fail, which the player reports as
        // 4001.
        ShadowMediaCodec.addDecoder("failing.avc", new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) { }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("decoder can't start");
            }
        }));
        wallpaperPlayer.setVideo(BUNDLED);
        // A second video on the same instance releases the first player.
        assertTrue(ReflectionHelpers.getField(first, "playerReleased"));
        // Only this decoder failure calls onPlayerError, and exactly once.
        assertTrue(Host.runUntil(8000, () -> playerErrors == 1));
        assertEquals(4001, player().getPlayerError().errorCode);
        // Drops the decoder lists read while the failing decoder was registered, so later tests
        // don't reuse them.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void oldDevicePollsWhileBusyThenStreamsTheDeferredVideoByTheFourthPoll() throws Exception {
        // A low-RAM device is tier OLD, so its start is deferred.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        download("blizzard.mp4");
        String uri = "http://127.0.0.1/videos/blizzard.mp4";
        ShadowTrafficStats.setTotalRxBytes(0);
        // Baseline for isBusy: zero bytes at the current time.
        ConnectionUtils.init();

        wallpaperPlayer.setVideoDeferred(uri, true);
        for (int poll = 1; poll <= 3; poll++) {
            // Each step adds 1,000,000 bytes over 250 ms, which is 4,000,000 bytes per second, far
            // above the 102,400 busy limit.
            ShadowTrafficStats.setTotalRxBytes(poll * 1_000_000);
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            assertNull(player());
        }
        ShadowTrafficStats.setTotalRxBytes(4_000_000);
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        // On the fourth poll the counter still grows at the same rate, yet the player now exists
        // and streams the remote URI, even though blizzard.mp4 is in the video folder.
        assertEquals(uri, player().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void destroyReleasesDetachesAndStopsPendingStarts() throws Exception {
        wallpaperPlayer.setVideo(BUNDLED);
        assertTrue(playing());
        ExoPlayer player = player();

        wallpaperPlayer.destroy();
        assertTrue(ReflectionHelpers.getField(player, "playerReleased"));
        assertNull(playerView.getPlayer());
        assertNull(player());
        // Must not throw after destroy.
        wallpaperPlayer.setPlaying(true);

        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        wallpaperPlayer = newPlayer();
        // On a low-RAM device this start is deferred; the destroy right after must cancel it, so a
        // second of idling creates no player.
        wallpaperPlayer.setVideo(BUNDLED);
        wallpaperPlayer.destroy();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(player());
    }
}
