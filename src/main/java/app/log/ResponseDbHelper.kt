/*
 * Caches server responses in SQLite, one row per URL, in "rsp.sqlite" under the given directory at
 * schema version 1. The companion instance acts as a switch: onCreate creates the response table
 * and getResponse reads only while it is set, and LoginManager's logout checks it before deleting
 * rows. getResponse maps a row's cacheDate, response and url columns to a Holder.Item's timestamp,
 * detail and label, or returns null.
 */
package app.log

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.util.Logger
import com.umeng.analytics.MobclickAgent
import com.wt.vote.MyApplication

class ResponseDbHelper(context: Context, firstCacheDir: String) :
    SQLiteOpenHelper(context, firstCacheDir + "/" + "rsp.sqlite", null, 1) {

    var logTag: String = ResponseDbHelper::class.java.simpleName

    override fun onCreate(db: SQLiteDatabase?) {
        instance ?: return
        // url is not unique in this schema, so several rows can share one URL.
        db!!.execSQL("create table response (_id integer primary key autoincrement, cacheDate long, response text , url text)")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {

    }

    fun getResponse(url: String): Holder.Item? {
        try {
            instance ?: return null
            val db = readableDatabase
            // The URL is bound as a selection argument rather than concatenated into the SQL.
            val cursor = db.query("response", null, "url=?", arrayOf(url), null, null, null)
            if (cursor.count == 0) {
                cursor.close()
                return null
            }
            // Only the first matching row is used when several share the URL.
            cursor.moveToFirst()
            val cacheDateIndex = cursor.getColumnIndex("cacheDate")
            val responseIndex = cursor.getColumnIndex("response")
            val urlIndex = cursor.getColumnIndex("url")
            val item = Holder().Item()
            item.timestamp = cursor.getLong(cacheDateIndex)
            item.detail = cursor.getString(responseIndex)
            item.label = cursor.getString(urlIndex)
            cursor.close()
            return item
        } catch (e: Exception) {
            Logger.error(logTag, "[165] e===" + e.message)
            val map = HashMap<String, String?>()
            map["DatabaseUtil_getResponse:"] = e.message
            MobclickAgent.onEvent(MyApplication.instance, "error_Exception", map)
        }
        return null
    }

    companion object {
        var instance: ResponseDbHelper? = null
    }

}
