/*
 * Gives the system one engine per wallpaper surface and passes that surface's life on to a
 * WallpaperEngine chosen when the surface appears. Touches, visibility changes and the surface's
 * end all go to that delegate, with the service as context. The delegate is only set in
 * onSurfaceCreated, so the later callbacks depend on that call having run first.
 */
package livewallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * The app's live wallpaper. The picker's preview gets a LegacyWallpaperService; the home screen
 * gets a LiveWallpaperService, which keeps one player for the whole process.
 */
public class VideoWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new VideoEngine();
    }

    class VideoEngine extends Engine {

        private WallpaperEngine wallpaperEngine;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this the base Engine does not deliver onTouchEvent, and taps on the home
            // wallpaper would never reach the delegate.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            wallpaperEngine = isPreview()
                    ? new LegacyWallpaperService()
                    : new LiveWallpaperService(VideoWallpaperService.this, holder.getSurface());
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            wallpaperEngine.onSurfaceVisibilityChanged(VideoWallpaperService.this, getSurfaceHolder().getSurface(), visible);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            wallpaperEngine.onTouchEvent(VideoWallpaperService.this, event);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            wallpaperEngine.onDestroy(VideoWallpaperService.this);
            super.onSurfaceDestroyed(holder);
        }
    }
}
