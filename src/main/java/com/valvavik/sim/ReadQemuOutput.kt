package com.valvavik.sim

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Logs every qemu output line to file and posts it to the UI list on the given scope.
internal suspend fun readQemuOutput(
    proc: Process,
    scope: CoroutineScope,
    ctx: Context,
    lines: SnapshotStateList<String>
) {
    try {
        proc.inputStream.bufferedReader().forEachLine { line ->
            simShellFileLog(ctx, "qemu: $line")
            // The read loop blocks, so each UI list add is launched on scope, not done inline.
            scope.launch { lines.add(line) }
        }
    } catch (_: Throwable) {
    }
}
