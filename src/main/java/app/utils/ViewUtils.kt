package app.utils

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.graphics.drawable.DrawableCompat
import java.net.URL

object ViewUtils {
    /** Shows the placeholder, then the image at the url once it has loaded. */
    @JvmStatic
    fun loadImage(imageView: ImageView?, url: String?, placeholder: Drawable?) {
        imageView ?: return
        imageView.setImageDrawable(placeholder)
        if (url.isNullOrEmpty()) return
        // Network reads are not allowed on the main thread, so a plain thread fetches and decodes
        // the image.
        Thread {
            try {
                val bitmap = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                // Views may only be touched on the main thread, so the bitmap is posted there. A
                // null decode leaves the placeholder in place.
                Handler(Looper.getMainLooper()).post { bitmap?.let { imageView.setImageBitmap(it) } }
            } catch (e: Exception) {
                AppUtils.logException(e)
            }
        }.start()
    }

    @JvmStatic
    fun loadImage(imageView: ImageView?, url: String?, @DrawableRes placeholder: Int) =
        loadImage(imageView, url, imageView?.context?.getDrawable(placeholder))

    /** The colour (#RRGGBB) on the text, or the default colour when it is missing or does not parse. */
    @JvmStatic
    fun applyTextColor(textView: TextView?, color: String?, defaultColor: String) {
        // Color.parseColor throws on null or malformed input. defaultColor must parse, because its
        // own failure is not caught.
        textView?.setTextColor(try { Color.parseColor(color) } catch (e: Exception) { Color.parseColor(defaultColor) })
    }

    @JvmStatic
    fun tintDrawable(drawable: Drawable?, @ColorInt color: Int) {
        // mutate() keeps the tint off other drawables that share the same constant state.
        drawable?.let { DrawableCompat.setTint(it.mutate(), color) }
    }
}
