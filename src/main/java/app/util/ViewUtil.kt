/*
 * Sizes views for layouts designed at 720 pixels wide by scaling each value by screenWidth/720,
 * and adds view, text, image URL and toast helpers. The context constructor reads width and height
 * from display metrics, falling back to the application's. The no-argument constructor leaves both
 * at 0, so every scaled value becomes 0. In the setters, -1 for sizes and margins, or any negative
 * padding, keeps that side's current value.
 */
package app.util

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.text.InputFilter
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import com.umeng.analytics.MobclickAgent
import com.wt.vote.MyApplication

class ViewUtil {

    val logTag = ViewUtil::class.java.simpleName
    /**
     * One toast per ViewUtil instance, reused by showToast.
     */
    var toast: Toast? = null
    var screenWidth = 0
    var screenHeight = 0

    constructor() {

    }

    constructor(context: Context?) {
        val dm: DisplayMetrics =
            if (context == null) {
                MyApplication.instance.resources.displayMetrics
            } else {
                context.resources.displayMetrics
            }
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels
    }

    fun recycleViewBitmap(aView: View?) {
        aView ?: return
        try {
            // Only BitmapDrawable backgrounds are handled. The view drops the background and
            // callback; the bitmap is not recycled, since the resource cache shares it with the
            // next view that shows the same drawable.
            val bgDrawable = aView.background as? BitmapDrawable ?: return
            // Only BitmapDrawable backgrounds reach this point; any other background returns
            // above.
            aView.setBackgroundResource(0)
            bgDrawable.callback = null
        } catch (e: Exception) {
            // recycling failures are ignored
        }
    }

    fun setPaddingScaled(v: View, left: Int, top: Int, right: Int, bottom: Int) {
        // scale keeps negatives as they are, so the check below keeps the current padding; for
        // example, 20 on a 1080-pixel-wide screen becomes 30.
        val l = scale(left)
        val t = scale(top)
        val r = scale(right)
        val b = scale(bottom)
        v.setPadding(
            if (l < 0) v.paddingLeft else l,
            if (t < 0) v.paddingTop else t,
            if (r < 0) v.paddingRight else r,
            if (b < 0) v.paddingBottom else b
        )
    }

    /*
       aImageType 0:小图  1:中图  2:原图
    */
    fun resizeImageUrl(oriUri: String?, aImageType: Int): String? {
        oriUri ?: return oriUri

        // Only URLs with ".jpeg@" or ".jpg@" are rewritten, keeping the text before the first '@'.
        // For example, "a.jpg@x" with type 0 gives "a.jpg@!sml", type 2 gives "a.jpg", and any
        // other type returns the URL unchanged.
        if (oriUri.contains(".jpeg@") || oriUri.contains(".jpg@")) {
            val separated = Regex("@").split(oriUri, 0)
            val oriExt = separated[0]
            when (aImageType) {
                0 -> {
                    val newUrl = "$oriExt@!sml"
                    return newUrl
                }

                1 -> {
                    val newUrl = "$oriExt@!mid0"
                    return newUrl
                }

                2 -> {
                    return oriExt
                }
            }
        }
        return oriUri
    }

    fun scale(value: Int): Int {
        return if (value >= 0) {
            // Integer math multiplies before dividing, so 100 on a 1080-pixel-wide screen gives
            // 150, not 100 * 1 = 100.
            value * screenWidth / 720
        } else {
            value
        }
    }

    /**
     * 缩放（代码中的UI尺寸要基于720进行设计）
     */
    fun setViewSize(view: View, widthDp: Int, heightDp: Int) {
        val params = view.layoutParams
        if (widthDp != -1) {
            // Only -1 is skipped; any other value, including other negatives, is scaled. Height
            // also scales by width, which keeps aspect ratios.
            params.width = widthDp * screenWidth / 720
        }
        if (heightDp != -1) {
            params.height = heightDp * screenWidth / 720
        }
        view.layoutParams = params
    }

    /**
     * 缩放（代码中的UI尺寸要基于720进行设计）
     */
    fun setMarginsScaled(aView: View, leftMargin: Int, topMargin: Int, rightMargin: Int, bottomMargin: Int) {
        // Throws ClassCastException if the view's layout params do not support margins.
        val params = aView.layoutParams as ViewGroup.MarginLayoutParams
        if (leftMargin != -1) {
            params.leftMargin = leftMargin * screenWidth / 720
        }
        if (topMargin != -1) {
            params.topMargin = topMargin * screenWidth / 720
        }
        if (rightMargin != -1) {
            params.rightMargin = rightMargin * screenWidth / 720
        }
        if (bottomMargin != -1) {
            params.bottomMargin = bottomMargin * screenWidth / 720
        }
        aView.layoutParams = params
    }

    /**
     * layout
     */
    fun setMargins(aView: View, leftMargin: Int, topMargin: Int, rightMargin: Int, bottomMargin: Int) {
        val params = aView.layoutParams as ViewGroup.MarginLayoutParams
        if (leftMargin != -1) {
            params.leftMargin = leftMargin
        }
        if (topMargin != -1) {
            params.topMargin = topMargin
        }
        if (rightMargin != -1) {
            params.rightMargin = rightMargin
        }
        if (bottomMargin != -1) {
            params.bottomMargin = bottomMargin
        }
        aView.layoutParams = params
    }

    /**
     * layout
     */
    fun setSize(aView: View, width: Int, height: Int) {
        if (width != -1 || height != -1) {
            val params = aView.layoutParams
            // The update is skipped when only one dimension is given and it already matches. For
            // example, width -1 with height 50 updates only if params.height is not 50; when both
            // are given, it always updates.
            if ((width != -1 || params.height != height) && (height != -1 || params.width != width)) {
                if (width != -1) {
                    params.width = width
                }
                if (height != -1) {
                    params.height = height
                }
                aView.layoutParams = params
            }
        }
    }

    fun setMaxLength(editTv: EditText, maxLength: Int) {
        // Replaces any filters already on the field.
        editTv.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(maxLength))
    }

    /**
     * 缩放字号（代码中的UI尺寸要基于720进行设计）
     */
    fun setScaledTextSize(tv: TextView, tvSize: Float) {
        // The float is truncated before scaling, so 28f on a 1080-pixel-wide screen gives 42 px.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(tvSize.toInt()).toFloat())
    }

    fun underlineText(mTextView: TextView) {
        // Assigning flags replaces all paint flags, so anti-aliasing has to be set again on the
        // next line.
        mTextView.paint.flags = Paint.UNDERLINE_TEXT_FLAG //下划线
        mTextView.paint.isAntiAlias = true
    }

    fun setDrawableBackground(mContext: Context, aView: View, aDrawableResId: Int) {
        aView.background = AppCompatResources.getDrawable(mContext, aDrawableResId)
    }

    fun showToast(content: String?) {
        content ?: return
        // Posting to the main looper lets showToast be called from any thread.
        val mainHandler = Handler(MyApplication.instance.mainLooper)
        val myRunnable = object : Runnable {
            override fun run() {
                // Later calls only change the text of the same toast, so quick messages replace
                // one another rather than queue.
                if (toast == null) {
                    toast = Toast.makeText(MyApplication.instance, content, Toast.LENGTH_SHORT)
                    toast!!.setGravity(Gravity.CENTER, 0, 0)
                    try {
                        // Relies on the toast's default layout having a TextView as its first
                        // child; on failure the error is reported and the toast is still shown
                        // unscaled.
                        val vGroup = toast!!.view as ViewGroup
                        val tvMessage = vGroup.getChildAt(0) as TextView
                        setScaledTextSize(tvMessage, 28f)
                    } catch (e: Exception) {
                        val crashMap = HashMap<String, String>()
                        crashMap["commonUtil_showToast"] = e.message!!
                        MobclickAgent.onEvent(MyApplication.instance, "error_Exception", crashMap)
                    }
                } else {
                    toast!!.setText(content)
                }
                toast!!.show()
            }
        }
        mainHandler.post(myRunnable)
    }

}
