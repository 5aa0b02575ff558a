package com.valvavik.sim

import java.io.File
import kotlin.jvm.internal.Ref

/**
 * serialPos.element is only read here; this function never advances it.
 */
internal suspend fun readSerialChunk(payload: File, serialPos: Ref.LongRef): Pair<String, Long> {
    return ProotRuntime.readSerialNew(payload, serialPos.element)
}
