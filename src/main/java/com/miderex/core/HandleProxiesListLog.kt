/*
 * Builds the same proxy-list text, reading the shared reference at call time.
 */
package com.miderex.core

import kotlin.jvm.internal.Ref

class HandleProxiesListLog(private val proxies : Ref.ObjectRef<String>) : () -> Any? {
    override fun invoke(): Any {
        return "handle connection proxies list: ${proxies.element}"
    }
}
