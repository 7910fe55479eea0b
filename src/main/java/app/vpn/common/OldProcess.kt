package app.vpn.common

import app.vpn.process.LibraryLoader

/**
 * Process names killAllOldProcess kills before a connect: an engine left over from an earlier run.
 */
fun defaultOldProcessSet(): Set<String> = setOf(LibraryLoader.ENGINE)
