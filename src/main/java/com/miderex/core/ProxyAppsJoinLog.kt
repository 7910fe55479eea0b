/*
 * Joins the shared app list with single spaces at call time, so ["a", "b"] gives "a b".
 */
package com.miderex.core

import kotlin.jvm.internal.Ref

class ProxyAppsJoinLog(private val notProxyApps : Ref.ObjectRef<List<String>>) : () -> String {
    override fun invoke(): String {
        return notProxyApps.element.joinToString(" ")
    }
}
