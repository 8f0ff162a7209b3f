// Stand-in for the licence client library, which no registry serves: the policy that decides on
// the server's answers. The stand-in server only ever refuses, so there is nothing to decide.
package c.a.a.b.a;

import android.content.Context;

public class k {
    private final Context context;
    private final e obfuscator;

    public k(Context context, e obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
