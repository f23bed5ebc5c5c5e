// Stand-in for Play services' Preconditions under the short name the app calls.
package h4;

import com.google.android.gms.common.internal.Preconditions;

public final class o_2 {

    public static <T> T f(T reference) { return Preconditions.checkNotNull(reference); }
}
