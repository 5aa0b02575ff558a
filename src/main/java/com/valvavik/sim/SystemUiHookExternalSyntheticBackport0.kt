package com.valvavik.sim

/**
 * Declares no members and adds no behaviour.
 */
public final class `SystemUiHook$$ExternalSyntheticBackport0` {}
