// Stand-in for the licence client library, which no registry serves: the callback that a licence
// check answers. Written from its callers in LauncherActivity.
package c.a.a.b.a;

public interface a_2 {
    /** The licence was refused, for the given reason. */
    void a(int reason);

    /** The licence was allowed. */
    void b(int reason);

    /** The check itself failed with the given error code. */
    void c(int code);
}
