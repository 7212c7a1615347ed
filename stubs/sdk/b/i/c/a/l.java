// Stand-in for the Xiaomi push SDK (not served on Maven Central): the push configuration the
// app hands to f0; it sets nothing on it.
package b.i.c.a;

public class l {
}
