/*
 * Prepares the rootfs, logging progress into tmp; a thrown error is logged instead and yields
 * false.
 */
package com.valvavik.sim

import android.content.Context

internal suspend fun initEnvOk(ctx: Context, tmp: MutableList<String>): Boolean =
    try {
        ProotRuntime.ensureRootfs(ctx) { tmp.add(it) }
    } catch (t: Throwable) {
        tmp.add("初始化异常: ${t.message}")
        false
    }
