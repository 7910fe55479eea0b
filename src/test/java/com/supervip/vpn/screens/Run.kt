package com.supervip.vpn.screens

import com.google.firebase.crashlytics.FirebaseCrashlytics

/** The lines the crash-reporter stand-in was given (analytics events among them). */
internal fun logs(): List<String> = FirebaseCrashlytics.getInstance().logs
