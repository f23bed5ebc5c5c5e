/*
 * Lets VideoWallpaperService's engine drive either the preview or the home-screen implementation
 * through the same three calls, each given a Context to work with.
 */
package livewallpaper;

import android.content.Context;
import android.view.MotionEvent;
import android.view.Surface;

/**
 * What VideoWallpaperService's engine hands on: touches, visibility of its surface, and the
 * surface's end.
 */
public interface WallpaperEngine {

    void onTouchEvent(Context context, MotionEvent event);

    void onDestroy(Context context);

    void onSurfaceVisibilityChanged(Context context, Surface surface, boolean visible);
}
