/*
 * Stateless helpers: decoding URL-safe Base64 text into a UTF-8 string, falling back to the raw
 * input, and checking installed packages by a package-name substring.
 */
package app.util

import android.content.Context
import android.util.Base64
import java.nio.charset.Charset

object CommonUtil {

    fun decodeBase64(aBase64String: String?): String {
        aBase64String ?: return ""
        try {
            // URL_SAFE reads '-' and '_' in place of '+' and '/'; on a decoding error the input is
            // returned unchanged, and null gives an empty string.
            val decodedBytes = Base64.decode(aBase64String, Base64.NO_WRAP or Base64.URL_SAFE)
            return String(decodedBytes, charset("utf-8"))
        } catch (e: Exception) {
            // not valid Base64: fall back to the raw input
        }
        return aBase64String
    }

    fun isAppInstalled(context: Context, app: String): Boolean {
        val pm = context.packageManager
        var installed = false
        val packages = pm.getInstalledPackages(0)
        if (packages != null) {
            for (pn in packages) {
                // A substring match, so "com.a" also matches a package named "com.a.b".
                if (pn.packageName.contains(app)) {
                    installed = true
                    break
                }
            }
        }

        return installed
    }
}
