package com.valvavik.sim

/**
 * 应包运行状态（进程级单例）。
 */
object SimState {
    /** 本次应用进程内是否已恢复会话 */
    @Volatile
    var resumed: Boolean = false
}
