/*
 * Checks that GoogleSignInCache reads the account the Google Sign-In library stores in its own
 * preferences file: a default-account pointer that names a stored JSON record. Every unreadable
 * step gives null. The singleton is reset after each test, so the next test builds it afresh.
 */
package auth.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInCacheTest {

    private static final String ACCOUNT = "{\"id\":\"1017\",\"email\":\"skier@example.com\",\"displayName\":\"Ski Er\","
            + "\"expirationTime\":4102444800,\"obfuscatedIdentifier\":\"x1017\",\"grantedScopes\":[\"email\"]}";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences signIn = context.getSharedPreferences("com.google.android.gms.signin", 0);

    @After
    public void forgetInstance() {
        ReflectionHelpers.setStaticField(GoogleSignInCache.class, "instance", null);
    }

    private GoogleSignInAccount cached() {
        return GoogleSignInCache.getInstance(context).getGoogleSignInAccount();
    }

    @Test
    public void returnsTheCachedAccount() {
        // The pointer "7" leads to the record under "googleSignInAccount:7".
        signIn.edit().putString("defaultGoogleSignInAccount", "7").putString("googleSignInAccount:7", ACCOUNT).apply();

        GoogleSignInAccount account = cached();
        assertEquals("skier@example.com", account.getEmail());
        assertEquals("Ski Er", account.getDisplayName());
        assertEquals("1017", account.getId());
    }

    @Test
    public void nullWithoutAReadableAccount() {
        // No pointer, an empty pointer, a pointer with no record, and a record that isn't JSON
        // each give null.
        assertNull(cached());
        signIn.edit().putString("defaultGoogleSignInAccount", "").apply();
        assertNull(cached());
        signIn.edit().putString("defaultGoogleSignInAccount", "7").apply();
        assertNull(cached());
        signIn.edit().putString("googleSignInAccount:7", "{not json").apply();
        assertNull(cached());

        // A null context fails at once with NullPointerException rather than giving a null result.
        assertThrows(NullPointerException.class, () -> GoogleSignInCache.getInstance(null));
    }
}
