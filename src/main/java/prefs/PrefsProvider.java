/*
 * Opens the private preferences file named after the package plus "_preferences", so any Context
 * of this app reaches the same file.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one SharedPreferences file, which WallpaperPreferences reads and writes.
 */
public class PrefsProvider {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }
}
