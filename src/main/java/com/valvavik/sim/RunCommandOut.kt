/*
 * Returns ProotRuntime's output for cmd, or a failure message if the call throws.
 */
package com.valvavik.sim

import android.content.Context

internal suspend fun runCommandOut(ctx: Context, cmd: String): String =
    try {
        ProotRuntime.run(ctx, cmd)
    } catch (t: Throwable) {
        "执行失败: ${t.message}"
    }
