/*
 * Returns the text from ProotRuntime.selfTest, or a prefixed exception message if it throws.
 */
package com.valvavik.sim

import android.content.Context

fun selfTestMessage(context: Context): String {
    return try { ProotRuntime.selfTest(context) } catch (e: Throwable) { "自检异常: " + e.message }
}
