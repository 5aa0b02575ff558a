/*
 * Returns the Int that ProotRuntime.killQemu produces, without changing it.
 */
package com.valvavik.sim

fun killQemuCount(): Int { return ProotRuntime.killQemu() }
