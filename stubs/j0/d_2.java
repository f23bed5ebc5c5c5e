// Stand-in for a media3 type that only appears as a listener parameter nobody acts on.
package j0;

public final class d_2 {
}
