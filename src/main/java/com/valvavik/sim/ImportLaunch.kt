/*
 * Imports a payload archive on the IO dispatcher, then, back on the caller's context, publishes
 * its log lines, clears busy, refreshes readiness state and reports success or failure.
 */
package com.valvavik.sim

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importLaunch(
    lines: SnapshotStateList<String>,
    ctx: Context,
    uri: Uri,
    busy: MutableState<Boolean>,
    ready: MutableState<Boolean>,
    payloadPath: MutableState<String?>
) {
    // Buffers log lines during the IO work so the snapshot list is changed only afterwards, in one
    // batch.
    val tmp = mutableListOf<String>()
    val ok = withContext(Dispatchers.IO) {
        try {
            PayloadImport.importArchive(ctx, uri) { tmp.add(it) }
        } catch (t: Throwable) {
            tmp.add("导入异常: ${t.message}")
            false
        }
    }
    lines.addAll(tmp)
    busy.value = false
    // Refreshes the ready and payload path states after the import.
    simShellRefreshStatus(ctx, ready, payloadPath)
    lines.add(if (ok) "✅ payload 已就绪" else "❌ 导入失败")
}
