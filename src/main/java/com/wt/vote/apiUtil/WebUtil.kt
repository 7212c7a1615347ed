/*
 * Sends signed, AES-encrypted POST requests to the gateway through OkHttp and keeps a SQLite cache
 * of responses keyed by request, query string, token and user type. postToServer is the entry
 * point. It builds the query string and cache key, checks connectivity, and then either enqueues a
 * call whose WebCallback receives the results or answers from the cache when offline.
 * buildRequestBody turns the signed payload into a form or multipart body. activeCalls keeps
 * in-flight calls by request name so cancelRequests can stop them, and the companion's
 * cacheResponse writes or updates cache rows.
 */
package com.wt.vote.apiUtil

import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import android.util.Base64

import app.log.LoginManager
import app.log.ResponseDbHelper
import app.log.WebCallback
import app.log.Holder
import app.util.Logger

import com.umeng.analytics.MobclickAgent
import com.wt.vote.MyApplication
import com.wt.vote.security.SecurityUtil

import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Arrays
import java.util.concurrent.TimeUnit

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import okhttp3.Call
import okhttp3.Credentials
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Holds one OkHttp client, a main-looper handler and a shared cache helper per instance; the
 * listener is stored but not read by the code here.
 */
open class WebUtil(
    @JvmField var listener: SimpleCallback?
) {
    /**
     * Set once in init; isClientUnavailable only reports true if something later assigns null
     * here.
     */
    var httpClient: OkHttpClient? = null
    @JvmField var mainHandler: Handler

    /**
     * Copied from the ResponseDbHelper singleton at construction, so it stays null if that
     * singleton failed to open; getCachedResponse and cacheResponse then do nothing.
     */
    var cacheHelper: ResponseDbHelper? = null

    /**
     * Keyed by request name, so a second postToServer with the same name replaces the earlier Call
     * here and only the newest one can be cancelled; entries are removed only by cancelRequests.
     */
    var activeCalls = HashMap<String, Call>()

    init {
        // Connect, write and read timeouts are each 60 seconds, so a stalled call fails after a
        // minute in any of those phases.
        val builder: OkHttpClient.Builder = OkHttpClient.Builder()
        val unit: TimeUnit = TimeUnit.SECONDS
        builder.connectTimeout(60L, unit)
        builder.writeTimeout(60L, unit)
        builder.readTimeout(60L, unit)
        httpClient = builder.build()
        mainHandler = Handler(Looper.getMainLooper())

        //初始化本地缓存数据库
        val context: Context = MyApplication.instance
        // The cache database is created lazily in the app cache directory by the first WebUtil;
        // later instances reuse the same singleton.
        if (ResponseDbHelper.instance == null) {
            try {
                val absolutePath: String = context.cacheDir.absolutePath
                Logger.info("DatabaseUtil", "cachePath===$absolutePath")
                ResponseDbHelper.instance = ResponseDbHelper(context.applicationContext, absolutePath)
            } catch (e: Exception) {
                // A failure to open the database is logged and reported as an analytics event
                // rather than thrown, so the WebUtil still works without caching.
                Logger.info("DatabaseUtil", "[53] e===" + e.message)
                val map = HashMap<String, String?>()
                map["DatabaseUtil_getInstance():"] = e.message
                MobclickAgent.onEvent(MyApplication.instance, "error_Exception", map)
            }
        }
        cacheHelper = ResponseDbHelper.instance
    }

    @Throws(
        PackageManager.NameNotFoundException::class, IOException::class,
        InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class,
        IllegalBlockSizeException::class, NoSuchPaddingException::class
    )
    /**
     * Both branches sign the query string together with token, user type and request name, encrypt
     * the whole payload, and send it as a single "data" field; only the multipart branch adds
     * files.
     */
    fun buildRequestBody(
        context: Context, request: String, queryString: String,
        files: ArrayList<fileDataObject>?, authToken: String, loginType: String
    ): RequestBody {
        /*创建请求的body*/
        if (files == null || files.size == 0) {
            //没有多媒体数据，则使用form类型的
            val payload: String =
                SecurityUtil.createSignedPayload(context, queryString, authToken, loginType, request, false)

            //整串加密
            val encrypted: String =
                SecurityUtil.AES256Encrypt(context, payload, false)

            // Without files the body is a plain form with the encrypted payload as its only field.
            val formBuilder: FormBody.Builder = FormBody.Builder()
            formBuilder.add("data", encrypted)


            return formBuilder.build()
        } else {
            //有多媒体数据，使用multipart类型的

            val payload: String =
                SecurityUtil.createSignedPayload(context, queryString, authToken, loginType, request, false)

            //整串加密
            val encrypted: String = SecurityUtil.AES256Encrypt(context, payload, false)

            // With files the same encrypted "data" field goes first, followed by one part per
            // readable image.
            val builder: MultipartBody.Builder = MultipartBody.Builder()
            builder.setType(MultipartBody.FORM)
            builder.addFormDataPart("data", encrypted) //加密后的整串
            for (aFile in files) {
                val options: BitmapFactory.Options = BitmapFactory.Options()
                // Bounds-only decoding reads the image header to get its MIME type without loading
                // pixels into memory.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(aFile.fileLocation, options)
                val imageType: String? = options.outMimeType
                Logger.debug("webUtil", "image type -> $imageType")


                // Files whose type cannot be read as an image are skipped, so the request can go
                // out with fewer parts than files; each sent part uses aFile.name as the field
                // name and the path as the filename.
                if (!TextUtils.isEmpty(imageType)) {
                    val mediaType: MediaType? = MediaType.parse(imageType)
                    builder.addFormDataPart(
                        aFile.name,
                        aFile.fileLocation,
                        RequestBody.create(mediaType, File(aFile.fileLocation))
                    )
                }
            }

            return builder.build()
        }
    }

    /**
     * Results are reported only through callback: -202 when login is required but there is no
     * token, -5 when there is no client, -201 when offline with no cache, and -100 on any
     * exception; otherwise WebCallback handles the HTTP outcome.
     */
    @JvmOverloads
    open fun postToServer(
        request: String, parameters: Map<String, String?>,
        files: ArrayList<fileDataObject>?, isUser: Boolean, isLogin: Boolean,
        callback: RequestCallback?, overrideToken: String? = null
    ) {
        Logger.debug("webUtil", "PostToServer request=$request")

        try {
            //引入usertoken
            var token: String = "0"
            //引入新的userType参数
            val userType: String = if (isUser) "1" else "2"

            // For user type "2" the token is set to empty, so any call with isLogin true and
            // isUser false ends here with -202.
            if (isLogin) {
                //使用token
                if (userType == "1") {
                    // A token the caller hands in stands in for the stored login token.
                    token = overrideToken ?: LoginManager.instance!!.userInfo!!.iLoginToken
                } else {
                    token = ""
                }

                if (token.length == 0) {
                    //用户未登录状态下，提前返回失败
                    callback!!.onError(request, -202, 0, "")

                    return
                }
            }

            // The gateway URL can be overridden with the "vote.gateway" system property; when
            // isUser is false the URL is null.
            val completeURL: String? = if (isUser) System.getProperty("vote.gateway", "https://gateway.example/api/gateway") else null

            Logger.info("webUtil", "completeURL=====$completeURL")

            val queryString: String = buildQueryString(parameters)
            var responseMessage: String? = ""

            // The cache key always ends with usertoken and userType. For request "getlist",
            // parameters {b=2, a=1}, token "abc" and user type "1", the key is
            // "getlist?a=1&b=2&usertoken=abc&userType=1". With no parameters it is
            // "getlist?usertoken=abc&userType=1".
            val queryStringForCache: String =
                if (queryString.isEmpty()) String.format(
                    "%s?usertoken=%s&userType=%s",
                    request,
                    token,
                    userType
                ) else String.format(
                    "%s?%s&usertoken=%s&userType=%s",
                    request,
                    queryString,
                    token,
                    userType
                )

            val cm: ConnectivityManager = MyApplication.instance
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork: NetworkInfo? = cm.getActiveNetworkInfo()
            // A network that is still connecting counts as online, so the live call is tried
            // rather than the offline cache path.
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                // For requests in cachedRequests, the cached response is delivered first and the
                // network call still goes ahead, so onSuccess can fire twice for one request.
                if (cachedRequests.contains(request)) {
                    //将缓存先发回去
                    val localResponse: String? = getCachedResponse(queryStringForCache)
                    if (localResponse != null && localResponse.length > 0) {
                        callback!!.onSuccess(request, localResponse)
                    }
                }

                // This check runs after any early cached onSuccess, so a caller can get a cached
                // success followed by -5.
                if (this.isClientUnavailable) {
                    Logger.info("webUtil", "checkWebUtil()=====" + this.isClientUnavailable)

                    callback!!.onError(request, -5, -5, "")
                    return
                }

                // Every request carries a fixed Accept-Language header and Basic authorization
                // built from a fixed user name and decoded password.
                val requestBuilder: Request.Builder = Request.Builder()
                //设置HTTP header
                requestBuilder.addHeader("Accept-Language", "en-GB")
                //Basic验证
                val credential: String = Credentials.basic(
                    "gateway_user",
                    String(Base64.decode("ZmFuZGFnbzMwMDM4MSE=", 0))
                )
                requestBuilder.addHeader("Authorization", credential)

                // The raw request name goes into the signed payload rather than into the URL;
                // every request posts to the same gateway address.
                val body: RequestBody = buildRequestBody(
                    MyApplication.instance,
                    request, queryString, files, token, userType
                )


                val request2: Request = requestBuilder.url(completeURL).post(body).build()

                val call: Call = httpClient!!.newCall(request2)

                // The cache key is handed to WebCallback, which lets it store the response under
                // the same key that the offline path reads.
                call.enqueue(
                    WebCallback(
                        this, queryStringForCache, callback, request, request, userType
                    )
                )
                // The call is recorded only after enqueue, so a cancelRequests call made before
                // this line finds nothing to cancel.
                this.activeCalls.put(request, call)
            } else {
                //无网络，先去缓存中找是否有本地缓存可以用，如果没有返回网络错误标志
                //queryStringForCache是用于查询sqlite数据库中的本地缓存结果
                if (!apiEndpoints.contains(request)) {
                    // Endpoints in apiEndpoints never read the cache, so when offline they always
                    // end with -201.
                    responseMessage = getCachedResponse(queryStringForCache)
                }
                //没有可用的本地缓存则返回网络无连接
                if (responseMessage != null && responseMessage.length > 0) {
                    callback!!.onSuccess(request, responseMessage)
                } else {
                    callback!!.onError(request, -201, 0, "")
                }
            }
        } catch (ex: Exception) {
            // Exceptions from signing, encryption, body building or the cache are all reported as
            // -100, with no detail passed to the callback.
            Logger.error("webUtil", "WebUtil Main Exception: " + ex.message)
            callback!!.onError(request, -100, 0, "")
            ex.printStackTrace()
            Logger.debug("webUtil", "-100last exception=" + ex.toString())
        }
    }

    /**
     * Each name is handled on its own; names with no recorded call are only logged.
     */
    fun cancelRequests(vararg requests: String) {
        for (request in requests) {
            val call: Call? = activeCalls.get(request)

            if (call != null) {
                call.cancel()
                activeCalls.remove(request)

                Logger.info("webUtil", "取消接口：$request")
            } else {
                Logger.info("webUtil", "未能取消接口：$request")
            }
        }
    }

    /**
     * Computed on each read; it reflects whether the client field is currently null.
     */
    val isClientUnavailable: Boolean
        get() = httpClient == null

    /**
     * 尝试在sqlite数据库中获得已缓存的返回值
     */
    fun getCachedResponse(key: String): String? {
        // With no cache helper every lookup misses, which makes offline calls return -201.
        if (this.cacheHelper == null) {
            return null
        }

        // The lookup matches the whole key exactly, so changes to parameter order, token or user
        // type miss earlier entries; parameter order is kept stable because buildQueryString sorts
        // the keys.
        val cachedResponse: Holder.Item? = cacheHelper!!.getResponse(key)

        return cachedResponse?.detail
    }

    /**
     * The output is deterministic for a given map, which keeps cache keys and signed payloads
     * stable; values are inserted as they are.
     */
    fun buildQueryString(parameters: Map<String, String?>): String {
        //如果没有参数，返回空字符串
        if (parameters.size == 0) {
            return ""
        }

        //拼接请求串
        val queryString: StringBuilder = StringBuilder()
        //prepare keys
        val keys: ArrayList<String> = ArrayList(parameters.keys)
        // Natural string order is case-sensitive, so "B" sorts before "a".
        keys.sort()

        var order = 0
        for (key in keys) {
            val value: String? = parameters.get(key)

            if (order != 0) {
                queryString.append("&")
            }

            // String.format writes a null value as the text "null", so {"a": null, "b": "2"}
            // becomes "a=null&b=2".
            queryString.append(String.format("%s=%s", key, value))
            ++order
        }

        return queryString.toString()
    }

    /**
     * onSuccess and onError take the request name so one callback can serve several requests;
     * httpCodeModule is 0 or -5 for the errors raised here.
     */
    interface RequestCallback {
        fun onSuccess(request: String?, message: String?)

        fun onError(request: String?, errorCode: Int, httpCodeModule: Int, message: String?)
    }

    /**
     * Single completion hook matching the constructor's listener parameter.
     */
    interface SimpleCallback {
        fun onComplete()
    }

    /**
     * Describes one upload with a field name, a type and a local path; only name and fileLocation
     * are read when building the body.
     */
    class fileDataObject(
        var name: String?,
        var type: String?,
        var fileLocation: String?
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        /**
         * All three values go into one Bundle, so createFromParcel must read back exactly one
         * Bundle with the same keys.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            val bundle: Bundle = Bundle()
            bundle.putString("iName", this.name)
            bundle.putString("iType", this.type)
            bundle.putString("iFileLocation", this.fileLocation)
            dest.writeBundle(bundle)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<fileDataObject> =
                object : Parcelable.Creator<fileDataObject> {
                    // The Bundle is read with this class's loader; missing keys come back as null
                    // fields.
                    override fun createFromParcel(`in`: Parcel): fileDataObject {
                        val bundle: Bundle = `in`.readBundle(this.javaClass.getClassLoader())!!
                        return fileDataObject(
                            bundle.getString("iName"),
                            bundle.getString("iType"),
                            bundle.getString("iFileLocation")
                        )
                    }

                    override fun newArray(size: Int): Array<fileDataObject?> {
                        return arrayOfNulls<fileDataObject>(size)
                    }
                }
        }
    }

    /**
     * Both lists are shared across all WebUtil instances and are mutable, so changes affect every
     * caller.
     */
    companion object {
        //无网络时不读取本地缓存的接口
        @JvmField
        val apiEndpoints: ArrayList<String> = ArrayList<String>(
            Arrays.asList(
                "getphoneverificationcode", "getphoneverificationcoderegister",
                "checkverificationcode", "resendsms", "passwordlogin",
                "postdevicetoken", "mobilelogout",
                "verifywechatcode", "verifywechatphone",
                "unbindwechat", "changeimgorname",
                "setpassword", "changepassword",
                "changephonenumber", "checkpasswordverificationcode",
                "followuser", "cancelfollowuser",
                "clearhistory",
                "getnotificationlist", "clearnotification",
                "getmoretopicpost", "getmorefollowed",
                "getmorefollowing", "postvote",
                "cancelvote", "addfavorites",
                "cancelfavorites", "addnewanswer",
                "getvotelist", "postnewpoticpost",
                "postcommentform", "postcommentformlike",
                "cancelcommentformlike", "postreportinfo",
                "postopinion",
                "accountcancellation",
                "checkinvalidverification",
                "getnewanswernoti",
                "clearfavorites",
                "verifyqqtoken",
                "verifyqqphone",
                "unbindqq",
                "getnotifireddot",
                "retrievepassword",
                "checkappversion",
                "bindqq",
                "bindwechat",
                "checknewphonesms",
                "checkinvitationcode",
                "sendvotenotify",
                "requestinvitationcode",
                "getinvitationcode",
                "recordtimestopicshared",
                "reducefavoritenum",
                "getblacklist",
                "addblacklist",
                "removeblacklist",
                "postreportuser"
            )
        )

        //联网时先返回本地缓存的接口
        @JvmField
        val cachedRequests: ArrayList<String> = ArrayList()

        /**
         * Inserts a row for the key or updates it, and leaves an existing row untouched when the
         * response text is unchanged.
         */
        @JvmStatic
        fun cacheResponse(webUtil: WebUtil, url: String, response: String?) {
            Logger.debug("webUtil", "Caching=$url")

            if (webUtil.cacheHelper == null) {
                return
            }

            //如果缓存中有相同地址的缓存数据
            val cachedResponse: Holder.Item? = webUtil.cacheHelper!!.getResponse(url)
            // Lookup and write are separate steps, so two concurrent calls for a new key can both
            // take the insert branch.
            if (cachedResponse != null) {
                //更新缓存中的数据
                if (cachedResponse.detail != response) {
                    cachedResponse.detail = response
                    // Timestamps are stored in whole seconds, for example 5999 ms becomes 5.
                    cachedResponse.timestamp = System.currentTimeMillis() / 1000

                    // Writes also need the global singleton to exist, besides the helper held by
                    // this instance; the row is matched by its stored label.
                    if (ResponseDbHelper.instance != null) {
                        val values = ContentValues()
                        values.put("cacheDate", cachedResponse.timestamp)
                        values.put("url", cachedResponse.label)
                        values.put("response", cachedResponse.detail)
                        val writableDatabase: SQLiteDatabase = webUtil.cacheHelper!!.writableDatabase
                        writableDatabase.update("response", values, "url=?", arrayOf(cachedResponse.label))
                        writableDatabase.close()
                    }
                }
            } else {
                //将新的缓存接口和请求结果放进数据库中
                val time: Long = System.currentTimeMillis() / 1000
                // A new key gets a fresh row with the current second as cacheDate and the
                // response, which may be null.
                if (ResponseDbHelper.instance != null) {
                    val values = ContentValues()
                    values.put("cacheDate", time)
                    values.put("url", url)
                    values.put("response", response)
                    val writableDatabase: SQLiteDatabase = webUtil.cacheHelper!!.writableDatabase
                    writableDatabase.insert("response", null, values)
                    writableDatabase.close()
                }
            }
        }
    }
}
