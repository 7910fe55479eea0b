package com.supervip.vpn.screens

import android.app.Activity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Builds the activity that [from] started last, with the intent it was started with. */
internal fun next(from: Activity): Activity {
    val intent = shadowOf(from).nextStartedActivity
    val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
    return Robolectric.buildActivity(type, intent).setup().get()
}

/** The lines the crash-reporter stand-in was given (analytics events among them). */
internal fun logs(): List<String> = FirebaseCrashlytics.getInstance().logs
