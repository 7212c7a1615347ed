/*
 * Application subclass that publishes itself as a static instance at startup and, only inside the
 * app's main process, sets up push registration. registerPush stores the application context in
 * static fields of i_2 and t5, registers a connectivity receiver unless NetworkStatusReceiver.c is
 * set, configures the f0 manager and schedules a d_2 command built from the app id and token.
 */
package com.wt.vote

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.IntentFilter
import b.i.a.a.a.b_2
import b.i.c.a.f0
import b.i.c.a.i_2
import b.i.c.a.l
import b.i.d.d_2
import b.i.d.s5.s
import b.i.d.t5
import com.xiaomi.push.hk
import com.xiaomi.push.service.receivers.NetworkStatusReceiver
import java.util.concurrent.TimeUnit

class MyApplication : Application() {

    val TAG = "MyApplication"

    companion object {
        /**
         * lateinit, so reading it before onCreate runs throws
         * UninitializedPropertyAccessException.
         */
        @JvmStatic
        lateinit var instance: MyApplication
    }

    /**
     * Starts null; nothing in this class assigns it.
     */
    var mainActivity: MainActivity? = null

    override fun onCreate() {
        super.onCreate()
        // Assigned before registerPush so code it starts can already reach the instance.
        instance = this
        registerPush()
    }

    private fun registerPush() {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val infos = am.runningAppProcesses
        val mainProc = getPackageName()
        val pid = android.os.Process.myPid()
        var mainProcess = false
        for (info in infos) {
            // Only the entry with this pid and a name equal to the package name counts; secondary
            // processes carry a ":suffix" name, so there mainProcess stays false.
            if (info.pid == pid && mainProc.equals(info.processName)) {
                mainProcess = true
                break
            }
        }
        if (mainProcess) {
            // Mi Push registration, only in the main process
            val MI_APP_ID = "YOUR_MI_APP_ID"
            val MI_APP_KEY = "YOUR_MI_APP_KEY"
            val mi = l()
            i_2.g(this, "context")
            i_2.g(MI_APP_ID, "appID")
            i_2.g(MI_APP_KEY, "appToken")
            i_2.a_4 = applicationContext
            // Falls back to this Application when applicationContext is null.
            if (i_2.a_4 == null) {
                i_2.a_4 = this
            }
            val applicationContext = i_2.a_4
            t5.a = applicationContext.applicationContext
            if (!NetworkStatusReceiver.c) {
                val context = i_2.a_4
                try {
                    val filter = IntentFilter()
                    filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                    filter.addCategory("android.intent.category.DEFAULT")
                    context.applicationContext.registerReceiver(NetworkStatusReceiver(null), filter)
                } catch (th: Throwable) {
                    b_2.f(th)
                }
            }

            val manager = f0.d(i_2.a_4)
            manager.c = mi
            manager.d = s.b(manager.b_4).g(hk.AggregatePushSwitch.a(), true)

            val ctx = applicationContext

            val appId: String = MI_APP_ID
            val appToken: String = MI_APP_KEY

            val scheduler = d_2.a(ctx)
            val cmd = b.i.c.a.d_2(appId, appToken, null, null)
            // The command runs with a delay of zero seconds.
            scheduler.b_4.schedule(cmd, 0, TimeUnit.SECONDS)
        }
    }


    /**
     * Returns the application context, not this object.
     */
    fun getAppContext(): Context {
        return this.applicationContext
    }

}
