/*
 * Runs ProotRuntime.prepareCore and adds each of its log messages to coreLogs; any Throwable is
 * logged there too and gives false.
 */
package com.valvavik.sim

import android.content.Context

fun prepareCoreOk(context: Context, coreLogs: MutableList<String>): Boolean {
    return try {
        ProotRuntime.prepareCore(context) { msg: String -> coreLogs.add(msg) }
    } catch (e: Throwable) {
        coreLogs.add("核心释放失败: " + e.message)
        false
    }
}
