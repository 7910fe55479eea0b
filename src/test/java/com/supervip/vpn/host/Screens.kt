/*
 * Helpers for screen tests. next builds the activity another one started, from its last started
 * intent, as the system would. Screens lays out an activity's window at display size and writes it
 * as a PNG. save must lay out first: a window never laid out has zero size, and createBitmap
 * rejects a zero width or height.
 */
package com.supervip.vpn.host

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Builds the activity that [from] started last, with the intent it was started with. */
fun next(from: Activity): Activity {
    // Pops the last started intent; its component names the class that is built by reflection.
    val intent = shadowOf(from).nextStartedActivity
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    // setup takes the activity through create, start and resume with the intent it was started
    // with.
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** Writes what an activity shows as a PNG under target/screens (needs NATIVE graphics). */
object Screens {

    /** Measures and lays out the window that holds [view] at the screen's size. */
    fun layout(view: View) {
        val root = view.rootView
        val width = view.resources.displayMetrics.widthPixels
        val height = view.resources.displayMetrics.heightPixels
        // EXACTLY makes the root fill the display whatever its layout parameters ask.
        root.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        root.layout(0, 0, width, height)
    }

    fun save(activity: Activity, name: String): File {
        val root = activity.window.decorView
        layout(root)
        val width = root.width
        val height = root.height
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        // The directory is created relative to the working directory if missing.
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
