/*
 * Base activity that asks for the phone-state permission on its first resume and, if it is denied,
 * shows a dialog that leads either to system settings or to ending the process. It also routes the
 * user to pages from three sources: a data URI in the launching intent, notification extras in the
 * intent, and local broadcasts about new notifications. onResume registers the broadcast receiver
 * and onPause unregisters it, so broadcasts are handled only while the activity is resumed.
 * Intent-driven navigation either refreshes the fragment tagged "newcontent" in place or starts
 * ModalActivity with a fragment class name and an argument bundle. The receiver only refreshes
 * fragments in place and never starts an activity.
 */
package app

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import app.comment.PostDetailFragment
import app.findpwd.PhoneLoginFragment
import app.log.LoginManager
import app.notification.page.NotificationFragment
import app.profile.OtherUserFragment
import app.ui2.CommonAlertDialog
import app.util.PermissionUtil
import app.util.ViewUtil
import com.wt.vote.MyApplication
import com.wt.vote.R
import com.wt.vote.rootContainer.ModalActivity
import common.notification.NotificationHelper
import org.json.JSONObject
import kotlin.system.exitProcess

open class BaseActivity : AppCompatActivity(), PermissionUtil.PermissionGrant {
    companion object {
        @JvmField
        var defaultSenderUid="-1"
        @JvmField
        var defaultId="-1"
    }
    /**
     * Set in onCreate, so subclasses may use it only after calling super.onCreate; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var uiUtils: ViewUtil
    // 是否已经请求过权限
    var isRequestLocation = false
    /**
     * Kept so that a later grant, or the first resume, can dismiss a dialog shown after an earlier
     * denial.
     */
    private var permissionDialog: CommonAlertDialog? = null

    override fun onGranted(paramInt: Int) {

        // Request code 1 is the only code this activity uses; any other code is ignored.
        when (paramInt) {
            1 -> {
                permissionDialog?.dismiss()
            }
        }
    }

    override fun onDenied(paramInt: Int) {

        when (paramInt) {
            1 -> {
                // A new dialog is built on each denial and replaces the stored reference.
                permissionDialog = CommonAlertDialog(this@BaseActivity, false, getString(R.string.permission_announce), getString(R.string.phoneState_Permission_setting)
                        , getString(R.string.cancel_permission), getString(R.string.certain))
                permissionDialog?.let {
                    it.listener = object : CommonAlertDialog.AlertClickListener {
                        override fun onConfirm() {
                            // 打开设置，赋予权限
                            val context: Context = this@BaseActivity
                            val intent = Intent()
                            // NEW_TASK opens the app-details screen for this package as a separate
                            // task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.fromParts("package", context.packageName, null)
                            context.startActivity(intent)
                        }

                        // exitProcess ends the whole process, not just this activity.
                        override fun onCancel() {
                            // 退出
                            exitProcess(0)
                        }
                    }
                    it.show()
                }
            }
        }
    }

    /**
     * Maps a notification JSON to a page by its type code; codes not listed here do nothing.
     * "notifiId" is read first for every type, so if it is missing, even types 9–16 throw, and the
     * catch at the end skips navigation. For example, type 3 with iTopicId "-1" while a
     * PostDetailFragment is tagged "newcontent" calls refreshByNotification; any other id opens a
     * new post page in ModalActivity.
     */
    fun redirectToPage(jsonObj: JSONObject, type: Int)
    {
        try {
            val curFragment = supportFragmentManager.findFragmentByTag("newcontent")
            var notifId= jsonObj.getString("notifiId")
            if (type==1)
            {
                // Types 1 and 2 take the post id from "iId"; the topic types below use "iTopicId".
                val id = jsonObj.getString("iId")
                if (id== defaultId&&curFragment!=null&&curFragment is PostDetailFragment)
                {
                    curFragment.refreshByNotification(notifId)

                }else {
                    val intent = Intent(this,ModalActivity::class.java)
                    intent.putExtra("contentFragment", PostDetailFragment::class.qualifiedName)
                    intent.putExtra("argument", PostDetailFragment.newArguments(id,notifId))
                    startActivity(intent)
                }
            }else if (type==2) {
                var id = jsonObj.getString("iId")
                // Unlike type 1, a match here leaves the current fragment untouched.
                if (id== defaultId&&curFragment!=null&&curFragment is PostDetailFragment)
                {
                }else {
                    val intent = Intent(this, ModalActivity::class.java)
                    intent.putExtra("contentFragment", PostDetailFragment::class.qualifiedName)
                    intent.putExtra("argument", PostDetailFragment.newArguments(id,notifId))
                    startActivity(intent)
                }
            }else if (type==3||type==5||type==6||type==8||type==10)
            {
                var id = jsonObj.getString("iTopicId")
                if (id== defaultId&&curFragment!=null&&curFragment is PostDetailFragment)
                {
                    curFragment.refreshByNotification(notifId)
                }else {
                    val intent = Intent(this, ModalActivity::class.java)
                    intent.putExtra("contentFragment", PostDetailFragment::class.qualifiedName)
                    intent.putExtra("argument", PostDetailFragment.newArguments(id,notifId))
                    startActivity(intent)
                }
            }else if (type==4||type==12)
            {
                var id = jsonObj.getString("iTopicId")
                if (id== defaultId&&curFragment!=null&&curFragment is PostDetailFragment)
                {
                    curFragment.refreshByNotification(notifId)
                }else {
                    val intent = Intent(this, ModalActivity::class.java)
                    intent.putExtra("contentFragment", PostDetailFragment::class.qualifiedName)
                    intent.putExtra("argument", PostDetailFragment.newArguments(id,notifId))
                    startActivity(intent)
                }
            }else if (type==7)
            {
                // iSenderName is read only when a new profile page is opened, so a missing name
                // matters only on that path.
                var iSenderUid = jsonObj.getString("iSenderUid")
                if (iSenderUid== defaultSenderUid&&curFragment!=null&&curFragment is OtherUserFragment)
                {
                } else {
                    var iSenderName = jsonObj.getString("iSenderName")
                    val intent = Intent(this, ModalActivity::class.java)
                    intent.putExtra("contentFragment", OtherUserFragment::class.qualifiedName)
                    intent.putExtra("argument",
                        OtherUserFragment.buildArguments(iSenderUid,iSenderName,notifId))

                    startActivity(intent)
                }
            }else if (type==9||type==13||type==15||type==16)
            {
                // These types open the notification list, or the phone login page when nobody is
                // logged in. If LoginManager.instance is null, the !! throws, and the catch below
                // swallows it.
                if (curFragment!=null&&curFragment is NotificationFragment)
                {
                    curFragment.loadNotifications()
                }else
                {
                    var intent = Intent(this, ModalActivity::class.java)
                    val loginManager = LoginManager.instance!!
                    if (loginManager.isLoggedIn()) {
                        intent.putExtra("contentFragment", NotificationFragment::class.qualifiedName)
                    } else {
                        intent.putExtra("contentFragment", PhoneLoginFragment::class.qualifiedName)
                    }
                    startActivity(intent)
                }

            }

        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    // 最近一次处理的通知id
    private var lastNotificationId = -1
    /**
     * Only sets up uiUtils; the rest of the setup is left to subclasses.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiUtils = ViewUtil(this)
        uiUtils.screenHeight
    }



    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replacing the stored intent lets the onResume that follows process the new intent
        // instead of the one that first started the activity.
        setIntent(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        when (requestCode) {
            // Forwards code 1 to PermissionUtil with this activity as the PermissionGrant.
            1 -> PermissionUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        if (!isRequestLocation) {
            permissionDialog?.dismiss()
            PermissionUtil.requestPermissions(this, 1
                    , arrayOf(Manifest.permission.READ_PHONE_STATE), true)

            isRequestLocation = true
        }

        val filter = IntentFilter()
        // Registered on every resume and unregistered on every pause, so the two calls stay
        // paired.
        filter.priority=1000
        filter.addAction("com.wt.vote.newnotification")
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(applicationContext).registerReceiver(notificationReceiver, filter)


        // 执行跳转的动作
        if (this.intent != null) {
            val intent = this.intent
            // 处理web意图
            if (intent.getData() != null) {
                // Only links whose last segment contains "post" lead anywhere; other links are
                // dropped, but the intent is still cleared at the end.
                val url = intent.data!!.toString()
                // The id is taken from the last path segment. For ".../share?op=post&id=42&limit=0"
                // the segment is "share?op=post&id=42&limit=0", splitting on "=" gives "42&limit" at
                // index 2, and splitting on "&" gives "42".
                val id = url.substring(url.lastIndexOf("/") + 1, url.length)

                if (id == null) {
                    return
                } else  {

                    if (id.contains("post"))
                    {
                        val keyValueParts = id.split("=").toTypedArray()
                        // Requires at least two "=" in the segment; otherwise index 2 is out of
                        // range, and this block has no catch.
                        val idParts = keyValueParts[2].split("&")
                        val postId = idParts[0]

                        val curFragment = supportFragmentManager.findFragmentByTag("newcontent")
                        if (postId== defaultId&&curFragment!=null&&curFragment is PostDetailFragment)
                        {
                            // Links carry no notification, so "0" is passed as the notification
                            // id.
                            curFragment.refreshByNotification("0")
                        }else {
                            val intent = Intent(this, ModalActivity::class.java)
                            intent.putExtra("contentFragment", PostDetailFragment::class.qualifiedName)
                            intent.putExtra("argument", PostDetailFragment.newArguments(postId,"0"))
                            startActivity(intent)
                        }

                    }


                }
            } else if (intent.getExtras() == null) {
                // Returns before setIntent(null), but an intent without data or extras has nothing
                // to repeat.
                return
            } else {
                // APP内跳转
                var type: String? = intent.extras!!.getString("com.wt.vote.startActivityIntentType")
                if (type == null) {
                } else if (type == "notif") {
                    // 获取id
                    val notificationId = intent.extras!!.getInt("notifactionId")
                    // lastNotificationId is reset to -1 after a successful parse, so this guard
                    // blocks only a repeat of an id whose JSON failed to parse. For example, id 7
                    // with bad JSON stays recorded, and resuming again with the same intent
                    // returns here without clearing it.
                    if (lastNotificationId == notificationId) {
                        return
                    }
                    lastNotificationId = notificationId
                    // 清除消息
                    NotificationHelper.cancelNotification(applicationContext, lastNotificationId)
                    // 获取跳转json
                    val jsonStr = intent.extras!!.getString("com.wt.vote.startActivityIntentContent")
                    try {
                        val json = org.json.JSONObject(jsonStr)
                        // getInt throws if "iType" is missing; the catch below then skips the
                        // redirect and the reset of lastNotificationId.
                        val type = json.getInt("iType")
                        // 根据不同的type,跳转到对应页面
                        redirectToPage(json,type)
                        lastNotificationId=-1
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
            // 消化intent
            setIntent(null)
        }
    }

    override fun onPause() {
        super.onPause()
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(applicationContext)
                .unregisterReceiver(notificationReceiver)

    }


    //监听新的消息推送
    private val notificationReceiver = object : BroadcastReceiver() {
        // Refreshes the visible fragment for a pushed notification. For the post and topic types,
        // it refreshes a matching PostDetailFragment first, or otherwise reloads a
        // NotificationFragment. Types 7, 9, 13, 15 and 16 only reload a NotificationFragment. When
        // nothing is refreshed, the method returns and the system notification stays. For example,
        // type 9 with notificationId 5 while NotificationFragment is shown reloads the list and
        // then cancels notification 5.
        override fun onReceive(contex: Context, intent: Intent) {
            var jsonStr=intent.getStringExtra("jsonString")
            // -1 is the default when the extra is absent, and it is checked below before
            // cancelling.
            var notificationId=intent.getIntExtra("notificationId",-1)
            try {
                val jsonObj = org.json.JSONObject(jsonStr)
                val type = jsonObj.getInt("iType")
                var notifId= jsonObj.getString("notifiId")
                // The same "newcontent" tag that redirectToPage checks; every branch compares
                // against this one lookup.
                val curFragment = supportFragmentManager.findFragmentByTag("newcontent")
                if (type==1)
                {
                    val id = jsonObj.getString("iId")
                    if (id== defaultId&&curFragment!=null&&curFragment is PostDetailFragment)
                    {
                        curFragment.refreshByNotification(notifId)
                    }else   if (curFragment!=null&&curFragment is NotificationFragment)
                    {
                        curFragment.loadNotifications()
                    }else {
                        return
                    }
                }else if (type==2) {
                    val id = jsonObj.getString("iId")
                    if (id== defaultId&&curFragment!=null&&curFragment is PostDetailFragment)
                    {
                        curFragment.refreshByNotification(notifId)
                    }else   if (curFragment!=null&&curFragment is NotificationFragment)
                {
                    curFragment.loadNotifications()
                }else {
                    return
                }
                }else if (type==3||type==5||type==6||type==8||type==10)
                {
                    val id = jsonObj.getString("iTopicId")
                    if (id== defaultId&&curFragment!=null&&curFragment is PostDetailFragment)
                    {
                        curFragment.refreshByNotification(notifId)
                    }else   if (curFragment!=null&&curFragment is NotificationFragment)
                {
                    curFragment.loadNotifications()
                }else {
                    return
                }
                }else if (type==4||type==12)
                {
                    val id = jsonObj.getString("iTopicId")
                    if (id== defaultId&&curFragment!=null&&curFragment is PostDetailFragment)
                    {
                        curFragment.refreshByNotification(notifId)
                    }else   if (curFragment!=null&&curFragment is NotificationFragment)
                {
                    curFragment.loadNotifications()
                }else {
                    return
                }
                }else if (type==7)
                {
                    if (curFragment!=null&&curFragment is NotificationFragment)
                {
                    curFragment.loadNotifications()
                }else {
                    return
                }
                }else if (type==9||type==13||type==15||type==16)
                {
                    if (curFragment!=null&&curFragment is NotificationFragment)
                {
                    curFragment.loadNotifications()
                }else {
                    return
                }
                }else {
                    return
                }
                if (notificationId!=-1) {
                    // Reached only after a refresh or reload succeeded. All exceptions in this
                    // receiver are swallowed without logging.
                    NotificationHelper.cancelNotification(MyApplication.instance, notificationId)
                }

                }catch (e:Exception){
            }
        }
    }

}
