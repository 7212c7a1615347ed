/*
 * Keeps the signed-in user's session in the "loginInfo" shared preferences and mirrors it in
 * memory as userInfo. A lazily created singleton builds its WebUtil and loads userInfo from
 * preferences on first access. saveLogin parses a token response with Gson, writes each field,
 * reloads userInfo and broadcasts the local "userLoginChanged" action with login=true. logout
 * optionally tells the server, then wipes preferences, notifications, private files and the cached
 * response table, and broadcasts login=false. isLoggedIn reads only the in-memory copy, so
 * preference writes go through these methods to keep both sides in sync.
 */
package app.log

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteOpenHelper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.ImageFileSaver
import com.google.gson.Gson
import com.umeng.analytics.MobclickAgent
import com.wt.vote.MyApplication
import com.wt.vote.apiUtil.ContentData
import com.wt.vote.apiUtil.ResultData
import com.wt.vote.apiUtil.WebUtil
import com.wt.vote.notification.MIPushNotifiReceiver

class LoginManager {

    /**
     * Assigned only by the instance getter; a LoginManager built directly with the constructor
     * throws on first use of this field.
     */
    lateinit var webUtil: WebUtil

    /**
     * In-memory copy of the preferences, rebuilt by loadUserInfo after each save or logout and
     * patched in place by the update methods.
     */
    var userInfo: ContentData.LoginUserInfo? = null

    companion object {
        @JvmStatic
        var instance: LoginManager? = null
            /**
             * Synchronized so concurrent first accesses create a single instance; setting instance
             * to null makes the next access build and load a fresh one.
             */
            @Synchronized get() {
                if (field == null) {
                    field = LoginManager()
                    field!!.webUtil = WebUtil(null)
                    // Runs after webUtil is set, so the singleton is fully initialised before the
                    // getter returns it.
                    field!!.userInfo = field!!.loadUserInfo()
                }
                return field
            }
    }

    fun saveLogin(result: String): Boolean {
        val gson = Gson()
        // Gson returns null for empty input, which gives false here; malformed JSON throws instead
        // and is not caught.
        val resultData = gson.fromJson(result, ResultData.getTokenResult::class.java) ?: return false

        val preference = MyApplication.instance.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        val editor = preference.edit()
        editor.putString("iToken", resultData.iToken)
        // Keys differ from the field names (iUserID goes to "iLoginUserID"); loadUserInfo must
        // read the same keys back.
        editor.putString("iLoginUserID", resultData.iUserID)
        editor.putString("iLoginUsername", resultData.iName)
        editor.putString("iUserAvatar", resultData.iAvatarURL)
        editor.putString("iUserMobile", resultData.iUserMobile)
        editor.putInt("iHadLoginPwd", resultData.iHadLoginPwd)
        editor.putInt("iIsWeChat", resultData.iIsWeChat)
        editor.putInt("iIsQQ", resultData.iIsQQ)
        editor.putString("iWeChatName", resultData.iWeChatName)
        editor.putString("iQQName", resultData.iQQName)
        // The invitation code list is stored as a JSON string; loadUserInfo does not read this
        // key.
        editor.putString("iInvitationCodeList", gson.toJson(resultData.iInvitationCodeList))
        // apply writes to disk in the background but updates the in-memory preference map at once,
        // so the loadUserInfo call below already sees the new values.
        editor.apply()

        userInfo = loadUserInfo()

        // Local broadcast only, delivered to receivers of this action inside the app process.
        val intent = Intent("com.wt.vote.userLoginChanged")
        intent.putExtra("login", true)
        LocalBroadcastManager.getInstance(MyApplication.instance.applicationContext).sendBroadcast(intent)
        return true
    }

    // 退出登录
    fun logout(clearBadge: Boolean) {
        // The server is notified only when clearBadge is set, and its reply is ignored, so local
        // cleanup never waits for or depends on the network.
        if (clearBadge) {
            val dto = HashMap<String, String>()
            webUtil.postToServer("mobilelogout", dto, null, true, true,
                object: WebUtil.RequestCallback {
                    override fun onError(url: String?, error: Int, state: Int, errorInfo: String?) {

                    }

                    override fun onSuccess(url: String?, html: String?) {

                    }
                })
        }

        // 清除用户缓存信息
        val userPrefer = MyApplication.instance.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        if (userPrefer != null) {
            val userEdit = userPrefer.edit()
            userEdit.clear()
            userEdit.apply()
            // With the file cleared, loadUserInfo yields the defaults (user ID "-1", empty token),
            // so isLoggedIn returns false from here on.
            userInfo = loadUserInfo()
        }

        MIPushNotifiReceiver.cancelAllNotifications(MyApplication.instance)

        // 清除搜索关键字
        val pre = MyApplication.instance.getSharedPreferences("HomeSearPrefer", Context.MODE_PRIVATE)
        pre.edit().clear().apply()

        val redDot = MyApplication.instance.getSharedPreferences("HomeRedDotPrefer", Context.MODE_PRIVATE)
        redDot.edit().clear().apply()

        // 清除所有私有文件
        val utilImage = ImageFileSaver.getInstance()
        utilImage.clearPrivateDir()

        // 清除所有缓存文件
        val cacheHelper: SQLiteOpenHelper? = webUtil.cacheHelper
        // The response table is emptied only when webUtil holds a cache helper and
        // ResponseDbHelper.instance is set; a database error is reported as an analytics event so
        // the logout broadcast below still goes out.
        if (cacheHelper != null) {
            try {
                if (ResponseDbHelper.instance != null) {
                    cacheHelper.writableDatabase.delete("response", null, null)
                }
            } catch (e: Exception) {
                val map = HashMap<String, String?>()
                map["Databaseutil__clearAllResponses:"] = e.message
                MobclickAgent.onEvent(MyApplication.instance, "error_Exception", map)
            }
        }

        val intent = Intent("com.wt.vote.userLoginChanged")
        intent.putExtra("login", false)
        LocalBroadcastManager.getInstance(MyApplication.instance).sendBroadcast(intent)
    }

    /**
     * Builds a new object on every call, using defaults for absent keys. iPushToken, iIsMute and
     * iMuteDesc are read here but not written by this class, and logout clears them along with the
     * rest.
     */
    fun loadUserInfo(): ContentData.LoginUserInfo {
        val preference = MyApplication.instance.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        val loginUser = ContentData().LoginUserInfo()
        loginUser.iUserID = preference.getString("iLoginUserID", "-1")
        loginUser.iName = preference.getString("iLoginUsername", "")
        loginUser.iAvatarURL = preference.getString("iUserAvatar", "")
        loginUser.iUserMobile = preference.getString("iUserMobile", "")
        loginUser.iLoginToken = preference.getString("iToken", "")
        loginUser.iHadLoginPwd = preference.getInt("iHadLoginPwd", 0)
        loginUser.iIsWeChat = preference.getInt("iIsWeChat", 0)
        loginUser.iIsQQ = preference.getInt("iIsQQ", 0)
        loginUser.iWeChatName = preference.getString("iWeChatName", "")
        loginUser.iQQName = preference.getString("iQQName", "")
        loginUser.iPushToken = preference.getString("iPushToken", "")
        loginUser.iIsMute = preference.getInt("iIsMute", 0)
        loginUser.iMuteDesc = preference.getString("iMuteDesc", "")
        return loginUser
    }

    fun isLoggedIn(): Boolean {
        // Relies on userInfo being non-null, which the instance getter guarantees unless it is
        // later set to null.
        val token = userInfo!!.iLoginToken
        return (token != null && !token.isEmpty())
    }

    fun updateQQInfo(isqq: Int, qqName: String) {
        val preference = MyApplication.instance.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        preference ?: return
        val editor = preference.edit()
        editor.putInt("iIsQQ", isqq)
        editor.putString("iQQName", qqName)
        editor.apply()
        // With no in-memory copy, the object is rebuilt from preferences, which already hold the
        // new values, and the method returns; otherwise the existing object is patched.
        userInfo ?: run {
            userInfo = loadUserInfo()
            return
        }
        userInfo!!.iIsQQ = isqq
        userInfo!!.iQQName = qqName
    }

    fun updateWeChatInfo(isWeChat: Int, wechatName: String) {
        val preference = MyApplication.instance.getSharedPreferences("loginInfo", Context.MODE_PRIVATE)
        preference ?: return
        val editor = preference.edit()
        editor.putInt("iIsWeChat", isWeChat)
        editor.putString("iWeChatName", wechatName)
        editor.apply()
        // Same pattern as updateQQInfo: reload when there is no in-memory copy, else patch the two
        // fields.
        userInfo ?: run {
            userInfo = loadUserInfo()
            return
        }
        userInfo!!.iIsWeChat = isWeChat
        userInfo!!.iWeChatName = wechatName
    }

}
