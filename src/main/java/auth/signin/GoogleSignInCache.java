/*
 * Reads a cached Google sign-in account from the "com.google.android.gms.signin" shared
 * preferences through a lazily built, process-wide instance. getGoogleSignInAccount first reads
 * the default account id. It then reads the entry stored under "googleSignInAccount:<id>" and
 * parses it with GoogleSignInAccount.zab. It returns null when there is no id, no entry, or the
 * parse throws JSONException. All preference reads go through readString under a per-instance
 * lock.
 */
package auth.signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public class GoogleSignInCache {

    private static GoogleSignInCache instance;
    /**
     * Guards creating the instance, so concurrent first calls build only one.
     */
    private static final Lock instanceLock = new ReentrantLock();

    private final Lock lock = new ReentrantLock();

    private final SharedPreferences prefs;

    GoogleSignInCache(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInCache getInstance(Context context) {
        Preconditions.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // Holding the application context keeps the instance from retaining the caller's
                // Activity. Later calls ignore their context.
                instance = new GoogleSignInCache(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    private static final String buildKey(String prefix, String suffix) {
        // For example, ("googleSignInAccount", "123") gives "googleSignInAccount:123".
        return prefix + ":" + suffix;
    }

    public GoogleSignInAccount getGoogleSignInAccount() {
        GoogleSignInAccount googleSignInAccount = null;
        // Returns null at once when the default id is missing or empty.
        String readString = readString("defaultGoogleSignInAccount");
        if (TextUtils.isEmpty(readString)) {
            return null;
        }
        readString = readString(buildKey("googleSignInAccount", readString));
        if (readString != null) {
            try {
                googleSignInAccount = GoogleSignInAccount.zab(readString);
            } catch (JSONException e) {
            }
        }
        return googleSignInAccount;
    }

    /**
     * Serialises reads through the instance lock. It returns null when the key is absent.
     */
    protected final String readString(String key) {
        this.lock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            this.lock.unlock();
        }
    }
}
