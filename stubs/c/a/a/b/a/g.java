// Stand-in for the licence client library, which no registry serves: the licence checker. Its
// licence server always refuses, so every check answers "not licensed"; no key opens it.
package c.a.a.b.a;

import android.content.Context;

public class g {
    private final Context context;
    private final k policy;
    private final String publicKey;

    public g(Context context, k policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    /** Checks the licence: the server refuses, whatever it is asked. */
    public void f(a_2 callback) {
        callback.a(d.a);
    }

    /** Ends the checker's connection to the server; the stand-in holds none. */
    public void m() {
    }
}
