/*
 * Runs the launch screen: it plays a frame animation and, two seconds later, checks the app's
 * signing certificate. Depending on the result, it shows an exit dialog, an agreement dialog or a
 * phone-state permission request. DelayedTask carries the timed steps, and the companion helpers
 * act on the activity passed to them. locationRequested and permissionDialog are shared by
 * checkPermission, onGranted and onDenied. A grant starts analytics and opens MainActivity, and a
 * denial offers either exiting the process or opening the app's settings page.
 */
package com.wt.vote.launch

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import app.agreement.AgreementAcceptListener
import app.agreement.AgreementDialog
import app.agreement.ExitAgreementListener
import app.ui2.CommonAlertDialog
import app.util.PermissionUtil
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.wt.vote.MainActivity
import com.wt.vote.MyApplication
import com.wt.vote.R
import app.BaseActivity
import java.security.MessageDigest
import kotlin.system.exitProcess

/**
 * 首次初始化动画界面
 */
class LogoActivity : BaseActivity(), PermissionUtil.PermissionGrant {

    val tag = "LogoActivity"
    lateinit var logoImageView: ImageView
    // 启动页面初始化动画
    private lateinit var animation: AnimationDrawable

    private lateinit var handler: Handler
    /**
     * Read in onCreate; when true, the agreement dialog is skipped and the permission request
     * follows a passing certificate check.
     */
    private var initialized: Boolean = false

    /**
     * Guards checkPermission so the phone-state request is issued at most once per activity
     * instance.
     */
    private var locationRequested = false //电话权限申请，true表示已申请
    /**
     * Kept so checkPermission and onGranted can dismiss a dialog left by an earlier denial.
     */
    private var permissionDialog: CommonAlertDialog? = null


    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        isRequestLocation = true // the base's own phone-state request in onResume would skip the signature check
        setContentView(R.layout.activity_logo)

        logoImageView = findViewById(R.id.launchPage_iconImv) as ImageView

        // A missing key reads as false, so the agreement dialog is shown.
        val sp = MyApplication.instance.getSharedPreferences("initailizedPrefer",MODE_PRIVATE)
        initialized=sp.getBoolean("haveInitalized",false)

        // The no-argument Handler binds to the looper of the calling thread, here the main thread.
        handler = Handler()

        logoImageView.setImageResource(R.drawable.frame_anim_bg)
        // The cast requires frame_anim_bg to be a frame animation drawable; any other drawable
        // type throws ClassCastException.
        animation = logoImageView.drawable as AnimationDrawable
        animation.start()

        // The logo is revealed after 100 ms on the view's queue, and the check runs after 2000 ms
        // on the handler.
        logoImageView.postDelayed(DelayedTask(0, this), 100)
        handler.postDelayed(DelayedTask(1, this), 2000)

    }



    /**
     * owner is typed as Any and cast to LogoActivity in each branch, so any other owner throws
     * ClassCastException.
     */
    private class DelayedTask(private val taskId: Int, private val owner:Any) : Runnable {
        override fun run() {
            when (taskId) {
                0 -> {
                    (owner as LogoActivity).logoImageView.visibility = View.VISIBLE
                }

                1-> {
                    // 可调试的安装包视为签名不一致
                    if (((owner as LogoActivity).applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        showSignatureError(owner)
                    } else {
                        // Stays empty if there are no signatures or any step throws, which leads
                        // to the error dialog.
                        var signature = ""
                        try {
                            // Only the first certificate returned for the package is hashed.
                            val info = owner.applicationContext.packageManager.getPackageInfo(owner.applicationContext.packageName, PackageManager.GET_SIGNATURES) // 获取包的签名信息
                            val signatures = info.signatures
                            if (signatures.size > 0) {
                                val cs = signatures[0]
                                val b = cs.toByteArray()
                                // Below API 28 the provider is named explicitly; if it is
                                // unavailable, the exception is caught below and signature stays
                                // empty.
                                val InstanceO = if (Build.VERSION.SDK_INT >= 28) MessageDigest.getInstance("SHA1")
                                else MessageDigest.getInstance("SHA1", "BC")
                                InstanceO?.update(b)
                                val md = InstanceO.digest()
                                val hexDigits = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
                                // Create Char Array with 2 times the size (2 hex digits per byte)
                                val chars = CharArray(md.size * 2)
                                // for each byte write 2 hex digits
                                for (i in md.indices) {
                                    // Masking turns a signed byte into 0..255, e.g. byte -1 gives
                                    // 255 and writes "FF", and 10 writes "0A". So the 20-byte
                                    // SHA-1 becomes 40 uppercase characters.
                                    val b = md[i].toInt() and 0xFF
                                    chars[i * 2] = hexDigits[b.ushr(4)]
                                    chars[i * 2 + 1] = hexDigits[b and 0x0F]
                                }
                                // create new string with chars
                                signature=String(chars)
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        // The comparison is exact and case-sensitive, which matches the uppercase
                        // table above.
                        if (signature.equals("6CA9696EB0FFC7C2673038D5D9FC186ED700B5B8")){
                            if (owner.initialized) {
                                checkPermission(owner)
                            } else {
                                // On a first launch, the agreement dialog comes before any
                                // permission request.
                                val agreementDialog = AgreementDialog(owner)
                                agreementDialog.listener = AgreementAcceptListener(owner)
                                agreementDialog.show()
                            }
                        }else{
                            // Both this path and the debuggable path end in the same dialog.
                            showSignatureError(owner)
                        }

                    }

                }

                else -> throw NullPointerException()
            }
        }
    }

    companion object {

        // 检测权限
        @JvmStatic fun checkPermission(activity: LogoActivity) {
            // Once the flag is set, later calls do nothing, so a denied request is not reissued
            // here.
            if (activity.locationRequested==false){
                activity.permissionDialog?.dismiss()

                // Request code 1 must match the checks in onGranted and onDenied.
                PermissionUtil.requestPermissions(activity, 1,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        true)
                activity.locationRequested=true
            }
        }

        // 显示签名不一致
        private fun showSignatureError(activity: LogoActivity) {
            val titleText=activity.getString(R.string.tip_captital_tip)
            val messageText=activity.getString(R.string.invalid_signture_error)
            val cancelText=activity.getString(R.string.certain)
            val dialog = CommonAlertDialog(activity, false,titleText,messageText,null,cancelText)
            // The single button's handling comes from ExitAgreementListener bound to this
            // activity.
            dialog.listener =  ExitAgreementListener(activity)
            dialog.show()
        }
    }


    //---------------------------------------------------------
//权限申请相关
    //通知用户已经授权成功
    override fun onGranted(requestCode: Int) {

        if (requestCode==1){
            // Closes a dialog left from an earlier denial, if one exists.
            permissionDialog?.dismiss()
            val intent = Intent()
            //初始化友盟统计
            UMConfigure.init(this, "YOUR_UMENG_APPKEY", "peerTest", UMConfigure.DEVICE_TYPE_PHONE, "kin")
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            UMConfigure.setLogEnabled(false)
            MobclickAgent.onEvent(MyApplication.instance, "init")


            intent.setClass(this, MainActivity::class.java)
            startActivity(intent)
            // Finishing removes the launch screen, so Back from MainActivity does not return to
            // it.
            finish()
        }
    }

    //通知用户授权被拒绝
    override fun onDenied(requestCode: Int) {

        if (requestCode==1){

            //提示相关权限未授权
            permissionDialog = CommonAlertDialog(this@LogoActivity, false,
                    getString(R.string.tip_captital_tip),
                    getString(R.string.phoneState_Permission_setting), getString(R.string.tip_operation_cancel),
                    getString(R.string.certain))
            //设置AlertDialog点击监听
            permissionDialog?.listener = object : CommonAlertDialog.AlertClickListener {

                override fun onCancel() {
                    // Cancelling ends the whole process rather than just this activity.
                    exitProcess(0)
                }

                override fun onConfirm() {

                    //打开应用详情设置页
                    val intent = Intent()
                    // NEW_TASK opens the settings page in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    // The package URI points the details page at this app.
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                }

            }

            permissionDialog?.show()
        }
    }


    //---------------------------------------------------------

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        // The base forwards code 1 to PermissionUtil; forwarding it here too would report the result twice.

        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed so the launch screen cannot be left; every other key goes to the base
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }

        return super.onKeyDown(keyCode, event)
    }
}
