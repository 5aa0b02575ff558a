/*
 * Returns the result of ProotRuntime.waitVnc called with 20, unchanged.
 */
package com.valvavik.sim

fun waitForVnc(): Boolean { return ProotRuntime.waitVnc(20) }
