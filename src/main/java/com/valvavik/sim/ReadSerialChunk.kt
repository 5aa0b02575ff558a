package com.valvavik.sim

import java.io.File

/**
 * Reads the serial text new since serialPos; the caller keeps the returned offset.
 */
internal suspend fun readSerialChunk(payload: File, serialPos: Long): Pair<String, Long> {
    return ProotRuntime.readSerialNew(payload, serialPos)
}
