/*
 * Builds log text listing the given apps; a null list prints as null.
 */
package com.miderex.core

class BlackAppsLog(private val apps : List<String>?) : () -> Any? {
    override fun invoke(): Any {
        return "black apps is $apps"
    }
}
