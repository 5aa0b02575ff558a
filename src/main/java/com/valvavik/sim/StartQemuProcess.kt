/*
 * Starts a process through ProotRuntime.startQemu; any Throwable is added to lines as a prefixed
 * message and null is returned.
 */
package com.valvavik.sim

import android.content.Context

import androidx.compose.runtime.snapshots.SnapshotStateList

import java.io.File

fun startQemuProcess(context: Context, payload: File, lines: SnapshotStateList<String>): Process? {
    return try { ProotRuntime.startQemu(context, payload) } catch (e: Throwable) { lines.add("启动失败: " + e.message); null }
}
