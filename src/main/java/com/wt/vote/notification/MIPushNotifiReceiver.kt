/*
 * Handles Xiaomi push callbacks for the app by extending BasePushReceiver. Command results are
 * only logged, except that a successful registration asks the current MainActivity to upload its
 * push token. Arrived notifications and pass-through messages both go through handleNotification,
 * which parses the JSON content and checks its uid against the logged-in user. When the "appstate"
 * preferences show the app in the foreground, it re-announces the message as a local broadcast.
 * Tapping a notification reopens MainActivity with the message JSON attached.
 */
package com.wt.vote.notification

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.log.LoginManager
import app.push.BasePushReceiver
import app.util.Logger
import app.util2.CommonHelper
import com.wt.vote.MainActivity
import com.wt.vote.MyApplication
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import org.json.JSONObject

class MIPushNotifiReceiver : BasePushReceiver() {

    /**
     * Receives the application context from onNotificationMessageClicked. Starting an Activity
     * from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, and FLAG_ACTIVITY_CLEAR_TOP brings
     * an existing MainActivity to the front instead of stacking a new one on top. The extra keys
     * are plain strings, so whoever reads them must use exactly these spellings, including
     * "notifactionId".
     */
    private fun handleNotificationTapped(context: Context,  messageJson: String?,  notificationId: Int){

        // 创建一个 Intent，指向您想要打开的 Activity
        val intent = Intent(context, MainActivity::class.java).apply {
            // 设置 FLAG_ACTIVITY_NEW_TASK 是必须的，因为广播是在一个非 Activity 的 Context 中运行的。
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        // addFlags ORs into the flags set inside apply; assigning flags = here instead would drop
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("com.wt.vote.startActivityIntentType", "notif")
        intent.putExtra("com.wt.vote.startActivityIntentContent", messageJson);
        intent.putExtra("notifactionId", notificationId)

        Logger.error(TAG, "handleNotificationTapped FLAG_ACTIVITY_NEW_TASK===");
        // 启动 Activity
        // 因为广播接收器是一个非 Activity 的 Context，我们需要使用 context.startActivity。
        context.startActivity(intent)
    }

    /**
     * A resultCode of 0L counts as success. On success with no MainActivity held by MyApplication,
     * the method returns before logMessage, so that outcome is only logged at debug level. Any
     * other command logs message.reason, which may be null.
     */
    override fun onReceiveRegisterResult(context: Context, message: MiPushCommandMessage) {
        var log: String?
        val log1 = "onReceiveRegisterResult is called. " + message.toString()
        Logger.error(TAG, log1)
        val command = message.command
        val arguments = message.commandArguments
        // Null when the argument list is null or empty, so the log then reads "mRegId===null".
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        if ("register" == command) {
            if (message.resultCode == 0L) {
                log = "register_success(mRegId===" + cmdArg1 + ")"
                var lastActivity = MyApplication.instance.mainActivity;
                if (lastActivity == null){
                    Logger.debug(TAG, "[MyReceiver] 接收到推送下来的自定义消息: getRootActivity()==null");
                    return
                }
                // Called only after a successful register result with a live MainActivity.
                lastActivity.uploadPushToken();
            } else {
                log = "register_fail"
            }
        } else {
            log = message.reason
        }
        CommonHelper.logMessage("onCommandResult  onReceiveRegisterResult====", log, TAG)
    }

    /**
     * Produces only a log line and has no other effect. Each command string picks a success or
     * failure wording from resultCode, where 0L is success, and any unmatched command logs
     * message.reason.
     */
    override fun onCommandResult(context: Context, message: MiPushCommandMessage) {
        val log: String?
        val log1 = "onCommandResult is called. " + message.toString()
        Logger.error(TAG, log1)
        val command = message.command
        val arguments = message.commandArguments
        val cmdArg1 = if (arguments != null && arguments.size > 0) arguments[0] else null
        // Needs at least two arguments and is read only by the accept-time branch.
        val cmdArg2 = if (arguments != null && arguments.size > 1) arguments[1] else null
        if ("register" == command) {
            if (message.resultCode == 0L) {
                log = "register_success(mRegId===" + cmdArg1 + ")"
            } else {
                log = "register_fail"
            }
        } else if ("set-alias" == command) {
            if (message.resultCode == 0L) {
                log = "set_alias_success(mAlias===" + cmdArg1 + ")"
            } else {
                log = "set_alias_fail(" + message.reason + ")"
            }
        } else if ("unset-alias" == command) {
            if (message.resultCode == 0L) {
                log = "unset_alias_success(mAlias===" + cmdArg1 + ")"
            } else {
                log = "unset_alias_fail(" + message.reason + ")"
            }
        } else if ("set-account" == command) {
            if (message.resultCode == 0L) {
                log = "set_account_success(mAccount===" + cmdArg1 + ")"
            } else {
                log = "set_account_fail(" + message.reason + ")"
            }
        } else if ("unset-account" == command) {
            if (message.resultCode == 0L) {
                log = "unset_account_success(mAccount===" + cmdArg1 + ")"
            } else {
                log = "unset_account_fail(" + message.reason + ")"
            }
        } else if ("subscribe-topic" == command) {
            if (message.resultCode == 0L) {
                log = "subscribe_topic_success(mTopic===" + cmdArg1 + ")"
            } else {
                log = "subscribe_topic_fail(" + message.reason + ")"
            }
        } else if ("unsubscibe-topic" == command) {
            if (message.resultCode == 0L) {
                log = "unsubscribe_topic_success(mTopic===" + cmdArg1 + ")"
            } else {
                log = "unsubscribe_topic_fail(" + message.reason + ")"
            }
        } else if ("accept-time" == command) {
            if (message.resultCode == 0L) {
                log = "set_accept_time_success(mStartTime==" + cmdArg1 + ",  mEndTime===" + cmdArg2
            } else {
                log = "set_accept_time_fail(" + message.reason + ")"
            }
        } else {
            log = message.reason
        }
        CommonHelper.logMessage("onCommandResult  log====", log, TAG)
    }

    companion object{

        private const val TAG = "MIPushNotifiReceiver"

        @JvmStatic
        fun cancelAllNotifications(context: Context){
            val manager:NotificationManager ? = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?;
            if (manager != null) {
                manager.cancelAll();
            }
        }


    }

    /**
     * Any parse or state failure throws out of here: a missing "iType" or "uid" key, a null
     * LoginManager instance or userInfo hitting !!, a non-numeric user id, or a non-Boolean
     * preference value. Both callers catch these. For example, JSON {"iType":1,"uid":42} with a
     * stored user id "42" passes every check and can be broadcast.
     */
    private fun handleNotification(message: MiPushMessage, messageJson: String?, notificationId: Int){
        val title = message.title
        val strLog = "Title=" + title + " Message=" + messageJson
        Logger.debug(TAG, strLog)
        if (messageJson == null || TextUtils.isEmpty(messageJson)) {
            return
        }
        val jsonObject = JSONObject(messageJson)
        val type = jsonObject.getInt("iType")
        val notificationLog = "Received Notification of type$type"
        Logger.debug(TAG, notificationLog)
        // An iType of -1 is dropped before any user check, so it never cancels notifications.
        if (type == -1) {
            return
        }
        val targetUid = jsonObject.getInt("uid")

        val tagretLog = "Received Notification of targetUid==="+targetUid;
        Logger.debug(TAG, tagretLog)

        var strGetUID = LoginManager.instance!!.userInfo!!.iUserID;

        var loginUid = -1;
        var isLogined = false;
        // A stored id of "" or "0" leaves loginUid at -1 and isLogined false. A value like "abc"
        // throws NumberFormatException.
        if (!TextUtils.isEmpty(strGetUID) && (strGetUID.toInt() > 0)) {
            loginUid = strGetUID.toInt();
            isLogined = true;
        }

        val loginlog = "loginUid===" + loginUid;
        Logger.debug(TAG, loginlog);

        val context = MyApplication.instance;

        // A logged-out user clears every shown notification of the app, not just this one.
        if (!isLogined) {
            cancelAllNotifications(context);
            return;
        }

        // A message meant for another uid, for example 7 while logged in as 42, also clears all
        // notifications.
        if (targetUid != loginUid) {
            cancelAllNotifications(context);
            return;
        }

        // Mode 0 is MODE_PRIVATE. The file is read as a set of flags.
        val appState = MyApplication.instance.getSharedPreferences("appstate", 0);

        var appForeground = false;

        // 任一记录的状态为 true 即视为应用在前台
        val iterator = appState.all.entries.iterator()
        val logStr = CommonHelper.newBuilder("hasNext=====").append(iterator.hasNext()).toString();

        // Breaks at the first true value, so appForeground ends true exactly when any entry is
        // true. An empty preferences file leaves it false.
        for ((key, value) in iterator) {
            val keyLog = "keyStr=====" + key;
            var mvalue = value as Boolean;
            appForeground = mvalue;

            val foregroundLog = "appForeground=====" + appForeground;
            if (appForeground) {
                break;
            }
        }

        val logStr2 = "appForeground=====" + appForeground;
        Logger.error(TAG, logStr2);

        // In the background nothing is broadcast, and the method returns quietly.
        if (!appForeground) {
            return;
        }

        // LocalBroadcastManager delivers only to receivers registered with it inside this process,
        // under the action "com.wt.vote.newnotification".
        val logIntent: Intent = Intent("com.wt.vote.newnotification");
        logIntent.putExtra("title", title);
        logIntent.putExtra("jsonString", messageJson);
        logIntent.putExtra("notificationId", notificationId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(logIntent);
    }

    /**
     * Uses MyApplication.instance instead of the given context, which is why the tapped handler
     * sets FLAG_ACTIVITY_NEW_TASK.
     */
    override fun onNotificationMessageClicked(context: Context, message: MiPushMessage) {
        var applicationContext = MyApplication.instance;

        var messageJson = message.content;
        var notificationId = message.notifyId;

        handleNotificationTapped(applicationContext, messageJson, notificationId);

    }

    /**
     * Null or empty content is ignored. Exceptions from handleNotification, such as JSONException,
     * NullPointerException or ClassCastException, are logged instead of propagating out of the
     * receiver.
     */
    override fun onNotificationMessageArrived(context: Context, message: MiPushMessage) {
        val logStr = CommonHelper.newBuilder("[MyReceiver] 接收到推送下来的通知").append(message.toString()).toString();
        Logger.debug(TAG, logStr)
        val notificationID = message.notifyId
        val logID = "[MyReceiver] 接收到推送下来的通知的ID: " + notificationID;
        Logger.debug(TAG, logID);
        val messageJson = message.content
        if (messageJson != null && messageJson.isNotEmpty()) {
            try {
                handleNotification(message, messageJson, notificationID);
            } catch (e: Exception) {
                e.printStackTrace()
                val logErrorStr = "handleNotificationReceived e===" + e.message;
                Logger.error(TAG, logErrorStr)
            }
        }
    }

    /**
     * Runs the superclass handling first, then follows the same checked path as an arrived
     * notification, with the same catch.
     */
    override fun onReceivePassThroughMessage(context: Context, message: MiPushMessage) {
        super.onReceivePassThroughMessage(context, message);
        val logStr = CommonHelper.newBuilder("[MyReceiver] 接收到推送下来的透传信息").append(message.toString()).toString();
        Logger.debug(TAG, logStr)
        val notificationID = message.notifyId
        val logID = "[MyReceiver] 接收到推送下来的透传信息的ID: " + notificationID;
        Logger.debug(TAG, logID);
        val messageJson = message.content
        if (messageJson != null && messageJson.isNotEmpty()) {
            try {
                handleNotification(message, messageJson, notificationID);
            } catch (e: Exception) {
                e.printStackTrace()
                val logErrorStr = "handleNotificationReceived e===" + e.message;
                Logger.error(TAG, logErrorStr)
            }
        }
    }
}
