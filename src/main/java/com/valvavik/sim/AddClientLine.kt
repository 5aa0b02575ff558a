/*
 * Appends one text line to the observable line list shown by the UI.
 */
package com.valvavik.sim

import androidx.compose.runtime.snapshots.SnapshotStateList

internal suspend fun addClientLine(lines: SnapshotStateList<String>, text: String) {
    lines.add(text)
}
