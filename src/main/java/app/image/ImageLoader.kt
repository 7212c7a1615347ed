package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.util.CircleTransformation
import app.util.RoundedCornersTransformation
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder

/**
 * The app's one Glide helper. Every load decodes to a Bitmap; circle = true crops it round,
 * and the ratio form rounds the corners by ratio × the shorter side otherwise.
 */
object ImageLoader {

    // A drawable resource with its bounds set to width × height, ready for setCompoundDrawables.
    @JvmStatic
    fun getSizedDrawable(context: Context?, resId: Int, width: Int, height: Int): Drawable {
        val drawable = ContextCompat.getDrawable(context!!, resId)!!
        drawable.setBounds(0, 0, width, height)
        return drawable
    }

    // No model yet, so a caller may go straight to placeholder(..).into(..); load(..) replaces it.
    @JvmStatic
    fun with(context: Context?): RequestBuilder<Bitmap> {
        return Glide.with(context!!).asBitmap().load(null as Any?)
    }

    @JvmStatic
    fun loadCircular(context: Context?): RequestBuilder<Bitmap> {
        return with(context).transform(CircleTransformation())
    }

    @JvmStatic
    fun load(context: Context?, url: String?): RequestBuilder<Bitmap> {
        return with(context).load(url)
    }

    @JvmStatic
    fun loadImage(context: Context?, url: String?, circle: Boolean): RequestBuilder<Bitmap> {
        return if (circle) loadCircular(context).load(url) else load(context, url)
    }

    @JvmStatic
    fun loadImage(context: Context?, url: String?, ratio: Float, circle: Boolean): RequestBuilder<Bitmap> {
        if (circle) {
            return loadCircular(context).load(url)
        }
        val corners = RoundedCornersTransformation()
        corners.radiusRatio = ratio
        return load(context, url).transform(corners)
    }

    // Bound to the fragment's lifecycle, so the load stops with the fragment.
    @JvmStatic
    fun loadBitmap(fragment: Fragment, url: String?, circle: Boolean): RequestBuilder<Bitmap> {
        val builder = Glide.with(fragment).asBitmap().load(url)
        return if (circle) builder.transform(CircleTransformation()) else builder
    }
}
