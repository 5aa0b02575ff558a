/*
 * Turns one gesture of the first finger into onTouch calls, each with 0 first, then the phase,
 * then the coordinates from toSensor.
 */
package com.valvavik.sim

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Follows the first pointer of a gesture: phase 1 = down, 2 = move, 3 = up.
internal suspend fun AwaitPointerEventScope.awaitTouch(
    toSensor: (Offset) -> Pair<Int, Int>,
    onTouch: (Int, Int, Int, Int) -> Unit
) {
    val down = awaitFirstDown()
    var last = toSensor(down.position)
    onTouch(0, 1, last.first, last.second)
    while (true) {
        val event = awaitPointerEvent()
        // Only the first finger's id is followed, so other fingers are ignored; if that id is
        // missing from an event, the loop ends with no phase 3 call.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.pressed) {
            last = toSensor(change.position)
            onTouch(0, 2, last.first, last.second)
        } else {
            last = toSensor(change.position)
            onTouch(0, 3, last.first, last.second)
            break
        }
    }
}
