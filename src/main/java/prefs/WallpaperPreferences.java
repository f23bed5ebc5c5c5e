/*
 * Static accessors over the PrefsProvider file: each call fetches the preferences again, then
 * reads with a fallback or writes through apply(), which updates memory at once and saves to disk
 * later. Nothing is held here, so the next read sees a value written by any caller.
 */
package prefs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The wallpaper's values in the PrefsProvider file.
 */
public class WallpaperPreferences {

    /**
     * Returned by getWallpaperUri while no choice is stored under "w1".
     */
    private static final String BUNDLED_VIDEO = "android.resource://plmaster.wallpaper.winter/2131820545";

    /** The chosen video's URI. */
    private static final String KEY_WALLPAPER = "w1";
    /** The local wallpapers, as a JSON array of strings. */
    private static final String KEY_LOCAL_LIST = "l1";
    /** Whole minutes since the epoch before which no new-wallpaper prompt is shown. */
    private static final String KEY_NEXT_SHOW_MINUTE = "nextShowMinute";
    private static final String KEY_CURRENT_VIDEO = "currentVideo";

    public static String getWallpaperUri(Context context) {
        return PrefsProvider.getPreferences(context).getString(KEY_WALLPAPER, BUNDLED_VIDEO);
    }

    public static long getNextShowMinute(Context context) {
        return PrefsProvider.getPreferences(context).getLong(KEY_NEXT_SHOW_MINUTE, 0);
    }

    public static void setNextShowDelay(Context context, long minutes) {
        // Whole minutes since the epoch plus the delay: at minute 30,000,000 a delay of 2520
        // stores 30,002,520, and a delay of 0 makes the prompt due at once.
        long minute = System.currentTimeMillis() / 60000 + minutes;
        PrefsProvider.getPreferences(context).edit().putLong(KEY_NEXT_SHOW_MINUTE, minute).apply();
    }

    /** Null when no list is stored or it can't be read. */
    public static List<String> getLocalList(Context context) {
        String json = PrefsProvider.getPreferences(context).getString(KEY_LOCAL_LIST, null);
        if (json == null) return null;
        try {
            JSONArray array = new JSONArray(json);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException e) {
            return null;
        }
    }

    public static void setCurrentVideo(Context context, String videoId) {
        PrefsProvider.getPreferences(context).edit().putString(KEY_CURRENT_VIDEO, videoId).apply();
    }
}
