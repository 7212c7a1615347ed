// Stand-in for the QQ Open SDK (not served on Maven Central): an error from login or share.
package b.g.c;

public class e_2 {
    public final int a;
    public final String b;
    public final String c;

    public e_2(int code, String message, String detail) {
        a = code;
        b = message;
        c = detail;
    }
}
