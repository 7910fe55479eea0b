/*
 * Gives an implementing class colour, drawable and dimension lookups, unit conversions and short
 * toasts. Each helper calls basicContext() again, so it uses that context's current resources and
 * display metrics. dip is the rounding base that dp and dpToPx call; the sp helpers keep the
 * result as a Float.
 */
package core.vpn.kit.library.support

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * Resource and unit helpers over [basicContext]. dip/dp/dpToPx round dp to whole pixels; the sp
 * helpers give Float pixels (for Paint.textSize).
 */
interface ResourceProvider {
    /**
     * Called on every helper invocation, so it must return a usable context whenever any helper
     * runs.
     */
    fun basicContext(): Context

    fun compatColor(@ColorRes colorId: Int): Int = ContextCompat.getColor(basicContext(), colorId)

    fun compatDrawable(@DrawableRes drawableId: Int): Drawable? =
        ContextCompat.getDrawable(basicContext(), drawableId)

    /**
     * getDimensionPixelSize rounds the resolved dimension to a whole pixel count.
     */
    fun dimen(@DimenRes dimenId: Int): Int = basicContext().resources.getDimensionPixelSize(dimenId)

    /**
     * Adding 0.5 before truncating rounds a positive value to the nearest pixel: 10 dp at density
     * 2.75 gives 27.5 + 0.5, which is 28 px.
     */
    fun dip(dpValue: Float): Int =
        (dpValue * basicContext().resources.displayMetrics.density + 0.5f).toInt()

    fun dip(dpValue: Int): Int = dip(dpValue.toFloat())

    /**
     * No rounding here: 28 px at density 2.75 gives about 10.18 dp, so dip of the result need not
     * give back the same pixel count.
     */
    fun px2dip(pxValue: Int): Float = pxValue / basicContext().resources.displayMetrics.density

    @Suppress("DEPRECATION")
    fun px2sp(pxValue: Int): Float = pxValue / basicContext().resources.displayMetrics.scaledDensity

    /**
     * scaledDensity includes the user's font scale, so the result changes with the system text
     * size.
     */
    @Suppress("DEPRECATION")
    fun sp2px(spValue: Float): Float = spValue * basicContext().resources.displayMetrics.scaledDensity

    fun sp2px(spValue: Int): Float = sp2px(spValue.toFloat())

    fun toast(@StringRes messageId: Int) {
        // Uses Toast.LENGTH_SHORT; Toast.makeText needs a thread with a Looper, normally the main
        // thread.
        Toast.makeText(basicContext(), messageId, Toast.LENGTH_SHORT).show()
    }

    fun toast(message: String) {
        Toast.makeText(basicContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * dp, dpToPx and both dpToPx overloads delegate to dip and round the same way.
     */
    fun dp(value: Int): Int = dip(value)

    fun sp(value: Int): Float = sp2px(value)

    fun dpToPx(value: Int): Int = dip(value)

    fun dpToPx(value: Float): Int = dip(value)
}
