// Stand-in for the licence client library, which no registry serves: the obfuscator that the
// policy keeps its cached answers with. This stand-in caches nothing, so it only holds its inputs.
package c.a.a.b.a;

public class e {
    private final byte[] salt;
    private final String packageName;
    private final String deviceId;

    public e(byte[] salt, String packageName, String deviceId) {
        this.salt = salt;
        this.packageName = packageName;
        this.deviceId = deviceId;
    }
}
