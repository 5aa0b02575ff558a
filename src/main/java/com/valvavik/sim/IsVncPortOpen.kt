/*
 * Reports whether ProotRuntime finds port 5900 open, passing its result through unchanged.
 */
package com.valvavik.sim

fun isVncPortOpen(): Boolean { return ProotRuntime.isPortOpen(5900) }
