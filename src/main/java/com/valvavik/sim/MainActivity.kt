/*
 * Shows the SimShell Compose screen and turns its lock toggle into entering or leaving lock task
 * mode. It also keeps SimState.resumed true only between onResume and onPause, so the flag follows
 * whether the activity is in the foreground.
 */
package com.valvavik.sim

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 手势锁：锁定时进入锁定任务模式（上滑 / Home 失效），解除时退出
        setContent {
            MaterialTheme {
                SimShell(onToggleLock = { locked -> if (locked) startLockTask() else stopLockTask() })
            }
        }
    }

    // SimState.resumed is what StateProvider reports to SystemUiHook.
    override fun onResume() {
        super.onResume()
        SimState.resumed = true
    }

    override fun onPause() {
        SimState.resumed = false
        super.onPause()
    }
}
