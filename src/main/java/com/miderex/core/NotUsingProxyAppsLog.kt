/*
 * Builds log text of the excluded app list, read from the shared reference when invoked.
 */
package com.miderex.core

import kotlin.jvm.internal.Ref

class NotUsingProxyAppsLog(private val notProxyApps : Ref.ObjectRef<List<String>>) : () -> Any? {
    override fun invoke(): Any {
        return "not using proxy apps is ${notProxyApps.element}"
    }
}
