/*
 * Accepts only file names made entirely of digits, so "1234" passes and "12a" does not.
 */
package com.miderex.core

import android.text.TextUtils

import java.io.File
import java.io.FilenameFilter

object DigitsOnlyFilter : FilenameFilter {
    override fun accept(dir: File?, name: String?): Boolean {
        return TextUtils.isDigitsOnly(name)
    }
}
