/*
 * Builds proxy-list log text from a shared reference, reading its element only when invoked, so
 * later updates appear.
 */
package com.miderex.core

import kotlin.jvm.internal.Ref

class HandleProxiesListDebugLog(private val proxies : Ref.ObjectRef<String>) : () -> Any? {
    override fun invoke(): Any {
        return "handle connection proxies list: ${proxies.element}"
    }
}
