// Stand-in for the QQ Open SDK (not served on Maven Central): the result listener of login and share.
package b.g.c;

public interface c {
    /** A warning, e.g. -19 when no FileProvider authorities are set. */
    void a(int code);

    void b(e_2 error);

    void c(Object response);

    void onCancel();
}
