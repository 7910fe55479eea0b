/*
 * Builds log text naming an old process by the file's last path segment.
 */
package com.miderex.core

import java.io.File

class OldProcessLog(private val file : File) : () -> Any? {
    override fun invoke(): Any {
        return "old process is=${file.name}"
    }
}
