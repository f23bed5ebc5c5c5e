// Stand-in for a media3 type that only appears as a listener parameter nobody acts on.
package h0;

public final class t_2 {
}
