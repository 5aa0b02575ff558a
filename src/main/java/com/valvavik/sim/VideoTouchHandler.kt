/*
 * Maps single-finger touches on the shown video into TouchBridge sensor coordinates for onTouch,
 * running awaitTouch again for each gesture.
 */
package com.valvavik.sim

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 把 Compose 触摸坐标换算后注入（单指）。 */
internal class VideoTouchHandler(
    private val offsetX: Float, private val scale: Float, private val offsetY: Float,
    private val vncW: Int, private val vncH: Int,
    private val onTouch: (Int, Int, Int, Int) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture { awaitTouch({ toSensor(it) }, onTouch) }
    }

    private fun toSensor(p: Offset): Pair<Int, Int> {
        // Removes the on-screen offset and scale, which gives a position inside the vncW × vncH
        // frame.
        val gx = (p.x - offsetX) / scale
        val gy = (p.y - offsetY) / scale
        // Sensor y axis runs opposite to the screen's
        val sx = (gx * TouchBridge.SENSOR_WIDTH / vncW).toInt().coerceIn(0, TouchBridge.SENSOR_WIDTH - 1)
        // With offsetY 100, scale 2 and vncH 600, y 100 gives gy 0, which is clamped to
        // SENSOR_HEIGHT - 1, and y 700 gives gy 300, which maps to SENSOR_HEIGHT / 2.
        val sy = ((1f - gy / vncH) * TouchBridge.SENSOR_HEIGHT).toInt().coerceIn(0, TouchBridge.SENSOR_HEIGHT - 1)
        return Pair(sx, sy)
    }
}
