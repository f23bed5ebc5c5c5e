/*
 * File checks for videos: the downloaded-video folder under the app's files, created on demand by
 * every getVideoDir call, and existence tests by name or by path.
 */
package util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class StorageUtils {

    /** The app's folder of downloaded videos. */
    public static File getVideoDir(Context context) {
        File dir = new File(context.getFilesDir(), "videos");
        dir.mkdirs();
        return dir;
    }

    /** A file named as the uri's last segment is in the video folder. */
    public static boolean isDownloaded(Context context, String uri) {
        return new File(getVideoDir(context), uri.substring(uri.lastIndexOf('/') + 1)).isFile();
    }

    /** The file at the path, plain or as a file:// URI, exists. */
    public static boolean exists(Context context, String path) {
        return new File(Uri.parse(path).getPath()).exists();
    }
}
