// Placeholder for a shrunk kotlinx.coroutines type that the code names only as the type of an
// unused parameter (CommonHelper.reportFinallyError, com.xiaomi.push.g_2.H).
package f.a.e1;

public interface m {
}
