// Stand-in for the QQ Open SDK (not served on Maven Central): the settings of a login made
// through a vendor channel (OEM), set by the app before it starts a login.
package b.g.a.c;

public class a {
    public static boolean d;
    public static String a_4;
    public static String b_4;
    public static String c_3;
}
