// Stand-in for the licence client library, which no registry serves: the reasons a licence
// answer gives.
package c.a.a.b.a;

public final class d {
    /** Not licensed. */
    public static final int a = 1;
    /** Licensed. */
    public static final int b = 2;

    private d() {
    }
}
