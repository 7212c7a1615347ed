package app.share

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Base64
import androidx.core.content.FileProvider
import app.util.ImageFileSaver
import appbase.global.AppGlobals
import opensdk.api.IUiListener
import opensdk.api.QzoneShareHelper
import opensdk.api.UiError
import opensdk.base.DownloadDialog
import opensdk.base.ReportCenter.ShareReporter
import opensdk.base.log.SdkLog
import opensdk.base.utils.AppUtils
import opensdk.base.utils.VersionUtils
import opensdk.core.common.ActivityResultManager
import opensdk.core.common.SdkConstants
import opensdk.core.report.ApiReporter
import opensdk.core.share.QqShareDelegate
import opensdk.core.share.QzoneShareParams
import com.wt.vote.wxapi.ShareQQEntryActivity
import java.io.File
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Reads shareData, writes shareParams, and uses the qqShareListener, tencent token and handler of
 * the activity it wraps, so that activity must have these set before run() is called.
 */
class ShareToQzoneTask(val activity: ShareQQEntryActivity) : Runnable {


    override fun run() {

        // Looper.prepare() throws if the current thread already has a Looper, so run() must run on
        // a thread with no Looper, such as a newly started Thread, and never on the main thread.
        Looper.prepare()
        // The keys are read exactly as spelled, including "iResouceId"; a missing resource id
        // falls back to -1, which means no resource.
        val thumnailUri = activity.shareData!!.getString("thumbnail")
        val isFilePath = activity.shareData!!.getBoolean("isFilePath", false)
        val iResourceId = activity.shareData!!.getInt("iResouceId", -1)
//分享封面图
        try {
            // The image source is chosen in priority order: a local file path, then a resource id,
            // then a thumbnail URL. If none is given, shareBitmap is null.
            val shareBitmap = when {
                // BitmapFactory returns null when the file is missing or can't be decoded, so
                // shareBitmap can be null even though a source was given.
                isFilePath -> BitmapFactory.decodeFile(activity.shareData!!.getString("imageFilePath"))
                iResourceId != -1 -> BitmapFactory.decodeResource(activity.resources, iResourceId)
                thumnailUri != null && !thumnailUri.isEmpty() -> {
                    // Opening the stream performs network I/O, which Android does not allow on the
                    // main thread; this is one more reason run() must be on a worker thread.
                    val url = URL(thumnailUri);         //图片地址
                    // The use block closes the stream even if decoding throws.
                    url.openStream().use { `is` ->         //获得图片的流
                        BitmapFactory.decodeStream(`is`)
                    }
                }
                else -> null
            }

            // The saved file's absolute path becomes the only entry of the image list, replacing
            // any "imageUrl" list the caller had already put in shareParams.
            val file = ImageFileSaver.getInstance()
                    .saveBitmap(null, shareBitmap, "shareQQ", 80, false)
            val imageUrls = ArrayList<String>()
            imageUrls.add(file.absolutePath)

            activity.shareParams!!.putStringArrayList("imageUrl", imageUrls)
        } catch (e: Exception) {
            // Any failure here, such as a malformed URL, a network error or a save error, is
            // caught; finish() only asks the activity to close, and execution still continues into
            // shareToQzone with shareParams as they stand.
            e.printStackTrace()
            activity.finish()
        }


        //分享流程
        shareToQzone(activity, activity.shareParams, activity.qqShareListener)

    }

    /**
     * Validates params in order (null check, type rules, SD card, targetUrl, title, image URLs),
     * truncates long fields and writes them back into the same Bundle. It then chooses the launch
     * route from the QQ version, and the route re-reads values from the Bundle.
     */
    private fun shareToQzone(activity: ShareQQEntryActivity, params: Bundle?, listener: IUiListener) {

        SdkLog.debug("openSDK_LOG.Tencent", "shareToQzone()")
        // These five are assigned only on the paths that report and are then read by the report
        // call that follows; Kotlin's definite-assignment check lets the final report at the
        // bottom be reached only from the SD-card branch.
        val qzoneShare: ShareReporter
        var appid: String?
        var platform: String
        var value: Long
        var msg: String
        // This object holds the token plus the needTitle, needContent and reportType flags that
        // the checks and the launch code below consult.
        val uiListener = QzoneShareParams(activity.tencent!!.auth.qqToken)
        SdkLog.debug("openSDK_LOG.QzoneShare", "shareToQzone() -- start")

        // With no Bundle there is nothing to validate: the error is raised, reported, the handler
        // is notified and the method returns.
        if (params == null) {
            listener.onError(UiError(-6, "传入参数不可以为空", null))
            SdkLog.warn("openSDK_LOG.QzoneShare", "shareToQzone() params is null")

            ShareReporter.getInstance().report(1, "SHARE_CHECK_SDK",
                    "1000", uiListener.qqToken.appId,
                    "4", SystemClock.elapsedRealtime(), 0, 1,
                    "传入参数不可以为空")
            val handlerMessage = activity.handler.obtainMessage()
            activity.handler.sendMessage(handlerMessage)
            return
        }


        var title = params.getString("title")
        val summary = params.getString("summary")
        var targetUrl = params.getString("targetUrl")
        val miniProgramAppid = params.getString("mini_program_appid")
        val miniProgramPath = params.getString("mini_program_path")
        val imageUrls = params.getStringArrayList("imageUrl")
        // A name from AppUtils wins over params; a 25-character name becomes its first 20
        // characters plus "..." (23 characters), while a null name falls back to the caller's
        // "appName".
        var appName: String? = AppUtils.getAppName(activity)
        if (appName == null) {
            appName = params.getString("appName")
        } else {
            if (appName.length > 20) {
                appName = appName.substring(0, 20) + "..."
            }
        }

        // getInt returns 0 when "req_type" is absent, so a missing type takes the default branch
        // below; reportType is "2" only for type 5 and "1" for every other type.
        val shareType = params.getInt("req_type")
        SdkLog.warn("openSDK_LOG.QzoneShare", "shareToQzone() get SHARE_TO_QZONE_KEY_TYPE: $shareType")
        uiListener.reportType =
                if (shareType == 1) "1" else if (shareType == 5) "2" else "1"


        // Type 1 needs both a title (hence a valid targetUrl) and non-empty title text.
        if (shareType == 1) {
            uiListener.needTitle = true
            uiListener.needContent = true
            SdkLog.warn("openSDK_LOG.QzoneShare", "-->shareToQzone, SHARE_TO_QZONE_TYPE_IMAGE_TEXT needTitle = true")

        } else if (shareType == 5) {
            // Type 5 is rejected here before the SD-card and version checks, so no later branch
            // ever sees shareType 5.
            listener.onError(UiError(-5, "请选择支持的分享类型", null))
            SdkLog.warn("openSDK_LOG.QzoneShare", "shareToQzone() error--end" + "请选择支持的分享类型")
            var scoreReporter = ShareReporter.getInstance()
            var token = uiListener.qqToken
            var shareAppId = token!!.appId

            scoreReporter.report(1, "SHARE_CHECK_SDK",
                    "1000", shareAppId, "4",
                    SystemClock.elapsedRealtime(), 0, 1,
                    "shareToQzone() 请选择支持的分享类型")
            val mgs = activity.handler.obtainMessage()
            activity.handler.sendMessage(mgs)
            return
        } else if (shareType == 7) {
//mini program
            if (TextUtils.isEmpty(miniProgramAppid) || TextUtils.isEmpty(miniProgramPath)) {
                // onError is called, but the method does not return here; with both flags set
                // false below, the targetUrl and title checks are skipped and the share still
                // proceeds.
                listener.onError(UiError(-5, "传入参数有误!", "appid or path empty."))
            }
            uiListener.needContent = false
            uiListener.needTitle = false
        } else {

            // Example: no title, no summary and no images gives needTitle true plus a default
            // title built around appName in the local variable. With images but no title or
            // summary, needTitle is false, yet needContent is set true below, so the empty-title
            // check still rejects it.
            if (AppUtils.isNullOrEmpty(title) && AppUtils.isNullOrEmpty(summary)) {
                if (null == imageUrls || imageUrls.size == 0) {
                    uiListener.needTitle = true
                    title = "来自" + appName + "的分享"
                } else {
                    uiListener.needTitle = false
                }

            } else {
                uiListener.needTitle = true
            }
            SdkLog.warn("openSDK_LOG.QzoneShare", "-->shareToQzone, default needTitle = true, shareType = $shareType")

            // needContent is true for every type that reaches this branch, so the title check
            // further down applies to all of them.
            uiListener.needContent = true

        }
        // This branch only fills in the report fields; the report call and handler message come
        // after the else block, at the end of the method.
        if (!AppUtils.isSdCardAvailable() && AppUtils.isQqVersionBelow(activity, "4.5.0")) {
            listener.onError(UiError(-6, "分享图片失败，检测不到SD卡!", null))
            SdkLog.warn("openSDK_LOG.QzoneShare", "shareToQzone() sdcard is null--end")
            qzoneShare = ShareReporter.getInstance()
            appid = uiListener.qqToken.appId
            platform = "4"
            value = SystemClock.elapsedRealtime()
            msg = "分享图片失败，检测不到SD卡!"
        } else {
            // When a title is needed, targetUrl must be both non-empty and accepted by
            // AppUtils.isValidUrl; each failure reports and returns separately.
            if (uiListener.needTitle) {
                //需要标题时，targetUrl为必填项
                if (TextUtils.isEmpty(targetUrl)) {
                    listener.onError(UiError(-5, "targetUrl为必填项，请补充后分享", null))
                    SdkLog.warn("openSDK_LOG.QzoneShare", "shareToQzone() targetUrl null error--end")
                    qzoneShare = ShareReporter.getInstance()
                    appid = uiListener.qqToken.appId
                    platform = "4"
                    value = SystemClock.elapsedRealtime()
                    msg = "targetUrl为必填项，请补充后分享"
                    qzoneShare.report(1, "SHARE_CHECK_SDK",
                            "1000", appid, platform, value, 0, 1, msg)
                    val mgs = activity.handler.obtainMessage()
                    activity.handler.sendMessage(mgs)
                    return
                }
                if (!AppUtils.isValidUrl(targetUrl)) {
                    listener.onError(UiError(-5, "targetUrl有误", null))
                    SdkLog.warn("openSDK_LOG.QzoneShare", "shareToQzone() targetUrl error--end")
                    qzoneShare = ShareReporter.getInstance()
                    appid = uiListener.qqToken.appId
                    platform = "4"
                    value = SystemClock.elapsedRealtime()
                    msg = "targetUrl有误"
                    qzoneShare.report(1, "SHARE_CHECK_SDK",
                            "1000", appid, platform, value, 0, 1, msg)
                    val mgs = activity.handler.obtainMessage()
                    activity.handler.sendMessage(mgs)


                    return
                }
            }

            // The local title is checked here, so a default title set above counts as present.
            if (uiListener.needContent && AppUtils.isNullOrEmpty(title)) {
                listener.onError(UiError(-6, "title不能为空!", null))
                SdkLog.warn("openSDK_LOG.QzoneShare", "shareToQzone() title is null--end")
                qzoneShare = ShareReporter.getInstance()
                appid = uiListener.qqToken.appId
                platform = "4"
                value = SystemClock.elapsedRealtime()
                msg = "shareToQzone() title is null"
                qzoneShare.report(1, "SHARE_CHECK_SDK",
                        "1000", appid, platform, value, 0, 1, msg)
                val mgs = activity.handler.obtainMessage()
                activity.handler.sendMessage(mgs)
                return
            }

            // Only the Bundle is updated; the local title and summary keep their full length, but
            // the launch code re-reads from params and so gets the truncated text.
            if (!AppUtils.isNullOrEmpty(title) && title!!.length > 200) {
                //截断标题长度
                params.putString("title", AppUtils.truncate(title, 200, null, null))
            }
            if (!AppUtils.isNullOrEmpty(summary) && summary!!.length > 600) {
                //截断摘要长度
                params.putString("summary", AppUtils.truncate(summary, 600, null, null))
            }
            // The stored appName is the possibly truncated one, which later becomes the app_name
            // query value.
            if (!TextUtils.isEmpty(appName)) {
                params.putString("appName", appName)
            }
            // Entries kept are those accepted by either isValidUrl or isValidImageUrl. After a
            // removal, i is decremented so that the i++ re-examines the same index: for [bad,
            // good], bad is removed at i=0, i becomes -1 then 0, and good is checked next.
            if (imageUrls != null && imageUrls.size != 0) {
                var i = 0
                while (i < imageUrls.size) {
                    if (!AppUtils.isValidUrl(imageUrls[i]) && !AppUtils.isValidImageUrl(imageUrls[i])) {
                        imageUrls.removeAt(i)
                        i--
                    }
                    i++
                }
                // If every entry was rejected the share fails; an absent or empty list skips this
                // block and the share continues without images.
                if (imageUrls.size == 0) {
                    listener.onError(UiError(-6, "非法的图片地址!", null))
                    SdkLog.warn("openSDK_LOG.QzoneShare", "shareToQzone() MSG_PARAM_IMAGE_URL_FORMAT_ERROR--end")
                    qzoneShare = ShareReporter.getInstance()
                    appid = uiListener.qqToken.appId
                    platform = "4"
                    value = SystemClock.elapsedRealtime()
                    msg = "shareToQzone() 非法的图片地址!"
                    qzoneShare.report(1, "SHARE_CHECK_SDK", "1000",
                            appid, platform, value, 0, 1, msg)

                    val mgs = activity.handler.obtainMessage()
                    activity.handler.sendMessage(mgs)

                    return
                }
                // The filtered list is written back so the launch code below reads only the kept
                // entries.
                params.putStringArrayList("imageUrl", imageUrls)
            }

            // This route builds the intent URI itself; every optional value is appended only when
            // non-empty, and apart from share_id each value is Base64-encoded with NO_WRAP so no
            // line breaks end up inside the query.
            if (!AppUtils.isQqVersionBelow(activity, "4.6.0")) {
                SdkLog.debug("openSDK_LOG.QzoneShare", "shareToQzone() qqver greater than 4.6.0")

                SdkLog.debug("openSDK_LOG.QzoneShare", "doshareToQzone() --start")
                // 封装mqq Schema
                val mqqSchema = StringBuffer("mqqapi://share/to_qzone?src_type=app&version=1&file_type=news")
                // 1  图片
                val shareImageUrls = params.getStringArrayList("imageUrl")
                // These values come from params rather than the locals, so truncation and image
                // filtering done above apply to them.
                val shareTitle = params.getString("title")
                val shareSummary = params.getString("summary")
                val shareTargetUrl = params.getString("targetUrl")
                val extraAudioUrl = params.getString("audio_url")
                // Here the default for a missing type is 1, whereas the validation above read it
                // with a default of 0.
                val shareBaseType = params.getInt("req_type", 1)
                val shareQzoneAppName = params.getString("appName")
                val shareMiniProgramAppId = params.getString("mini_program_appid")
                val shareMiniProgramPath = params.getString("mini_program_path")
                val shareMiniProgramType = params.getString("mini_program_type")
                val shareCflag = params.getInt("cflag", 0)
                val shareQqExt = params.getString("share_qq_ext_str")
                // Each key of the extMap Bundle is copied into a JSON object; a missing Bundle, an
                // empty Bundle or a failure while building the JSON all yield "", which the check
                // below then skips.
                val shareQzoneExt = params.getBundle("extMap")?.let { extBundle ->
                    try {
                        val keyset = extBundle.keySet()
                        val extMap = JSONObject()
                        keyset.forEach { key ->
                            extMap.put(key, extBundle.get(key))
                        }

                        if (keyset.size > 0) {
                            extMap.toString()
                        } else {
                            ""
                        }
                    } catch (e: Exception) {
                        SdkLog.e("openSDK_LOG.QzoneShare", "ShareToQzone()  --error parse extmap", e);
                        ""
                    }


                } ?: ""

                val token = uiListener.qqToken
                // The same token supplies both share_id and open_id.
                val appId = token!!.appId

                val shareOpenId = token.getOpenId()
                SdkLog.v("openSDK_LOG.QzoneShare", "openId:" + shareOpenId)

                if (shareImageUrls != null && shareImageUrls.size > 0) {

                    // Only the first image is sent: with two paths, the second is ignored by this
                    // route.
                    val imageStoreRelativePath = shareImageUrls[0]

                    // The path is URL-encoded before Base64, unlike the text fields below, which
                    // are Base64-encoded directly.
                    Base64.encodeToString(AppUtils.toBytes(URLEncoder.encode(imageStoreRelativePath)), Base64.NO_WRAP).let {
                        mqqSchema.append("&image_url=$it")

                    }

                    //是http网络地址不用拼了
                    if (!AppUtils.isValidUrl(imageStoreRelativePath)) {
                        // 本地图片：必要时复制到应用专属目录，再通过 FileProvider 授权给手Q读取
                        val returnUri: String? = try {
                            run mediaUri@{
                                // A file outside the app-specific directory is copied into the
                                // external "Images" files directory, or the cache directory when
                                // that is null, under SdkConstants.MEDIA_DIR_NAME with its
                                // original file name, so that FileProvider can expose it.
                                val isAppSpecificDir = AppUtils.isAppSpecificDir(imageStoreRelativePath)
                                val hasSdPermission = AppUtils.hasSdPermission()
                                SdkLog.debug("openSDK_LOG.Util",
                                        "doPublishMood() check file: isAppSpecificDir=" + isAppSpecificDir +
                                                ",hasSDPermission=" + hasSdPermission)
                                var destPath: String? = imageStoreRelativePath
                                if (!isAppSpecificDir) {
                                    var baseDir: File? = AppGlobals.getExternalFilesDir("Images")
                                    if (baseDir == null) {
                                        baseDir = AppGlobals.getContext().cacheDir
                                        if (baseDir == null) {
                                            SdkLog.warn("openSDK_LOG.Util", "getMediaFileUri error, cacheDir is null")
                                            // return@mediaUri leaves only the labeled run block,
                                            // making returnUri null; the method itself carries on.
                                            return@mediaUri null
                                        }
                                    }
                                    val destDir = baseDir.absolutePath + File.separator + SdkConstants.MEDIA_DIR_NAME
                                    val sourceFile = File(imageStoreRelativePath)
                                    val sourcePath = sourceFile.absolutePath
                                    destPath = destDir + File.separator + sourceFile.name
                                    // A failed copy clears destPath, which leads to the
                                    // "destAppSpecific is null" branch and no image_uri.
                                    if (!AppUtils.copyFile(sourcePath, destPath)) {
                                        destPath = null
                                    }
                                }
                                if (!TextUtils.isEmpty(destPath)) {
                                    val file = File(destPath!!)
                                    // Without a FileProvider authority for this appId no content
                                    // URI can be made, so the listener gets warning -19 and the
                                    // block yields null.
                                    val authorities = QzoneShareHelper.getFileProviderAuthorities(appId)
                                    if (!TextUtils.isEmpty(authorities)) {
                                        val uri = FileProvider.getUriForFile(activity, authorities, file)
                                        // The grant lets the QQ package read the content URI that
                                        // is passed in the query.
                                        activity.grantUriPermission("com.tencent.mobileqq", uri, 3)
                                        return@mediaUri uri.toString()
                                    }
                                    SdkLog.warn("openSDK_LOG.Util", "getMediaFileUri error, authorities is null")
                                    listener.onWarning(-19)
                                } else {
                                    SdkLog.warn("openSDK_LOG.Util", "getMediaFileUri error, destAppSpecific is null")
                                }
                                null
                            }
                        } catch (e: Exception) {
                            SdkLog.e("openSDK_LOG.Util", "getMediaFileUri error", e)
                            null
                        }
                        // image_url is appended for any first image, while image_uri is added only
                        // when a content URI was obtained for a local file.
                        if (!TextUtils.isEmpty(returnUri)) {
                            Base64.encodeToString(AppUtils.toBytes(URLEncoder.encode(returnUri)), Base64.NO_WRAP).let {
                                mqqSchema.append("&image_uri=$it")

                            }

                        }
                    }


                }
                //string params
                if (!TextUtils.isEmpty(shareTitle)) {
                    Base64.encodeToString(AppUtils.toBytes(shareTitle), Base64.NO_WRAP).let {
                        mqqSchema.append("&title=$it")

                    }
                }

                if (!TextUtils.isEmpty(shareSummary)) {
                    Base64.encodeToString(AppUtils.toBytes(shareSummary), Base64.NO_WRAP).let {
                        mqqSchema.append("&description=$it")

                    }
                }
                if (!TextUtils.isEmpty(appId)) {
                    // share_id is appended as the raw appId, without Base64.
                    mqqSchema.append("&share_id=" + appId)
                }

                if (!TextUtils.isEmpty(shareTargetUrl)) {
                    Base64.encodeToString(AppUtils.toBytes(shareTargetUrl), Base64.NO_WRAP).let {
                        mqqSchema.append("&url=$it")

                    }
                }
                if (!TextUtils.isEmpty(shareQzoneAppName)) {
                    Base64.encodeToString(AppUtils.toBytes(shareQzoneAppName), Base64.NO_WRAP).let {
                        mqqSchema.append("&app_name=$it")

                    }
                }
                if (!AppUtils.isNullOrEmpty(shareOpenId)) {
                    Base64.encodeToString(AppUtils.toBytes(shareOpenId), Base64.NO_WRAP).let {
                        mqqSchema.append("&open_id=$it")

                    }
                }
                if (!AppUtils.isNullOrEmpty(extraAudioUrl)) {
                    Base64.encodeToString(AppUtils.toBytes(extraAudioUrl), Base64.NO_WRAP).let {
                        mqqSchema.append("&audioUrl=$it")
                    }

                }
                //int params
                Base64.encodeToString(AppUtils.toBytes(shareBaseType.toString()), Base64.NO_WRAP).let {
                    // req_type and cflag are always appended, with cflag defaulting to 0 when the
                    // Bundle has none.
                    mqqSchema.append("&req_type=$it")

                }
                if (!TextUtils.isEmpty(shareMiniProgramAppId)) {
                    Base64.encodeToString(AppUtils.toBytes(shareMiniProgramAppId.toString()), Base64.NO_WRAP).let {
                        mqqSchema.append("&mini_program_appid=$it")

                    }
                }
                if (!TextUtils.isEmpty(shareMiniProgramPath)) {
                    Base64.encodeToString(AppUtils.toBytes(shareMiniProgramPath.toString()), Base64.NO_WRAP).let {
                        mqqSchema.append("&mini_program_path=$it")

                    }
                }

                if (!TextUtils.isEmpty(shareMiniProgramType)) {
                    Base64.encodeToString(AppUtils.toBytes(shareMiniProgramType.toString()), Base64.NO_WRAP).let {
                        mqqSchema.append("&mini_program_type=$it")

                    }
                }
                if (!AppUtils.isNullOrEmpty(shareQqExt)) {
                    Base64.encodeToString(AppUtils.toBytes(shareQqExt), Base64.NO_WRAP).let {
                        mqqSchema.append("&share_qq_ext_str=$it")

                    }
                }
                if (!TextUtils.isEmpty(shareQzoneExt)) {
                    Base64.encodeToString(AppUtils.toBytes(shareQzoneExt), Base64.NO_WRAP).let {
                        mqqSchema.append("&share_qzone_ext_str=$it")

                    }
                }
                //add flag
                Base64.encodeToString(AppUtils.toBytes(shareCflag.toString()), Base64.NO_WRAP).let {
                    mqqSchema.append("&cflag=$it")

                }

                SdkLog.v("openSDK_LOG.QzoneShare", "doshareToQzone, url: $mqqSchema")
                ApiReporter.report(AppGlobals.getContext(), uiListener.qqToken, "requireApi", "shareToNativeQQ")
                // pkg_name tells the receiving app which package started the share.
                val mDefaultIntent = Intent(Intent.ACTION_VIEW)
                mDefaultIntent.setData(Uri.parse(mqqSchema.toString()))
                mDefaultIntent.putExtra("pkg_name", activity.packageName)
                if (AppUtils.isQqVersionBelow(activity, "4.6.0")) {

                    if (uiListener.canHandle(mDefaultIntent)) {
                        ActivityResultManager.getInstance().register(11104,
                                listener)
                        mDefaultIntent.putExtra("key_request_code", 11104)
                        activity.startActivityForResult(
                                uiListener.wrapIntent(activity, mDefaultIntent, null),
                                11104
                        )
                    }


                    SdkLog.debug("openSDK_LOG.QzoneShare", "doShareToQzone() -- QQ Version is < 4.6.0")
                } else {
                    // Any listener still registered under "shareToQzone" is removed first; the new
                    // launch then goes through launchShare with request code 10104, and only when
                    // some activity can handle the intent.
                    SdkLog.debug("openSDK_LOG.QzoneShare", "doShareToQzone() -- QQ Version is > 4.6.0")
                    if (ActivityResultManager.getInstance().removeListener("shareToQzone", listener) != null) {
                        SdkLog.debug("openSDK_LOG.QzoneShare",
                                "doShareToQzone() -- do listener onCancel()")
                    }
                    if (uiListener.canHandle(mDefaultIntent)) {

                        uiListener.launchShare(
                                activity,
                                10104,
                                mDefaultIntent,
                                false
                        )


                    }

                }
                // canHandle is checked again to pick the report: "0" in the action report with
                // result code 0 and an empty message when an activity exists, and "1" with result
                // code 1 and "hasActivityForIntent fail" when none does.
                var resultCode = 0
                if (uiListener.canHandle(mDefaultIntent)) {
                    ShareReporter.getInstance().reportAction(
                            token.packageName,
                            appId,
                            "ANDROIDQQ.SHARETOQZ.XX",
                            "11",
                            "3",
                            "0",
                            uiListener.reportType,
                            "0",
                            "1",
                            "0"
                    )

                    qzoneShare = ShareReporter.getInstance()
                    appid = uiListener.qqToken.appId
                    platform = "4"
                    value = SystemClock.elapsedRealtime()
                    msg = ""
                    resultCode = 0
                } else {
                    ShareReporter.getInstance().reportAction(
                            token.packageName,
                            appId,
                            "ANDROIDQQ.SHARETOQZ.XX",
                            "11",
                            "3",
                            "1",
                            uiListener.reportType,
                            "0",
                            "1",
                            "0"
                    )
                    qzoneShare = ShareReporter.getInstance()
                    appid = uiListener.qqToken.appId
                    platform = "4"
                    value = SystemClock.elapsedRealtime()
                    msg = "hasActivityForIntent fail"
                    resultCode = 1
                }
                // The launch itself is not confirmed here; this report records only whether an
                // activity could handle the intent.
                qzoneShare.report(resultCode, "SHARE_CHECK_SDK", "1000",
                        appid, platform, value, 0, 1, msg)
                SdkLog.debug("openSDK_LOG", "doShareToQzone() --end")


            } else if (VersionUtils.compareVersion(VersionUtils.getVersionName(activity, "com.tencent.mobileqq"), "4.2.0") >= 0
                    && VersionUtils.compareVersion(VersionUtils.getVersionName(activity, "com.tencent.mobileqq"), "4.6.0") < 0) {

                // QQ 4.2.0 up to but not including 4.6.0 cannot take the Qzone URI, so the whole
                // Bundle is handed to the QQ share path instead.
                SdkLog.i("openSDK_LOG.QzoneShare", "shareToQzone() qqver between 4.2.0 and 4.6.0, will use qqshare")


                val qqChannel = QqShareDelegate(uiListener.qqToken)
                if (imageUrls != null && imageUrls.size > 0) {
                    // Only the first image is passed on, as "imageLocalUrl".
                    val imageUrl = imageUrls[0]
                    if (shareType == 5 && !AppUtils.isValidImageUrl(imageUrl)) {

                        listener.onError(UiError(-6, "手Q版本过低，纯图分享不支持网路图片", null))
                        SdkLog.warn("openSDK_LOG.QzoneShare", "shareToQzone()手Q版本过低，纯图分享不支持网路图片")
                        val scoreReporter = ShareReporter.getInstance()
                        val token = uiListener.qqToken
                        val shareAppId = token!!.appId

                        scoreReporter.report(1, "SHARE_CHECK_SDK",
                                "1000", shareAppId, "4",
                                SystemClock.elapsedRealtime(), 0, 1,
                                "shareToQzone()手Q版本过低，纯图分享不支持网路图片")
                        val mgs = activity.handler.obtainMessage()
                        activity.handler.sendMessage(mgs)

                        return
                    } else {
                        params.putString("imageLocalUrl", imageUrl)
                    }

                }

                if (!AppUtils.isQqVersionBelow(activity, "4.5.0")) {
                    // Example: QQ 4.5.2 gets cflag 0x01 added, while 4.3.0 keeps whatever cflag
                    // the caller set.
                    params.putInt("cflag", 0x01)
                }

                // The delegate receives the same listener, so its result reaches the caller
                // through that listener.
                qqChannel.share(activity, params, listener)
            } else {
                SdkLog.i("openSDK_LOG.QzoneShare", "shareToQzone() qqver below 4.2.0, will show download dialog")
                // The dialog is built with an empty string for both the message text and the
                // download URL argument; show() does not block, so the handler message below is
                // still sent at once.
                val downloadDialog = DownloadDialog(activity, "", uiListener.buildDownloadUrl(""), null,
                        uiListener.qqToken)
                downloadDialog.show()

            }

            SdkLog.debug("openSDK_LOG.QzoneShare", "shareToQzone() --end")
            // All three routes end here with one empty message to the activity's handler.
            val handlerMessage = activity.handler.obtainMessage()
            activity.handler.sendMessage(handlerMessage)
            return
        }



        // Only the SD-card failure branch reaches this point, with the report fields it assigned
        // above.
        qzoneShare.report(1, "SHARE_CHECK_SDK",
                "1000", appid, platform, value, 0, 1, msg)
        val handlerMessage = activity.handler.obtainMessage()
        activity.handler.sendMessage(handlerMessage)
        return
    }






}
