/*
 * Robolectric UI checks that launch MainActivity through a Compose rule and find controls and
 * console lines by their visible text. They cover the startup dashboard and console lines, the
 * gesture lock button with the real lock-task mode state, folding, refreshing and clearing the
 * console, and the state provider's answer as the activity leaves the resumed state.
 */
package com.valvavik.sim

import android.app.ActivityManager
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun startShowsDashboardAndStartupLines() {
        rule.onNodeWithText("iOS14").assertExists()
        rule.onNodeWithText("proot：未初始化 ｜ payload：未导入").assertExists()
        rule.onNodeWithText("初始化 proot").assertExists()
        // Each startup line is found by scrolling the console to it, with a 2-second limit instead
        // of awaitLine's default of 30 seconds.
        for (line in listOf("iOS14 模拟器 · P3", "手势锁：点一下", "proot：未初始化", "payload：未导入")) rule.awaitLine(line, 2000)
    }

    @Test fun gestureLockTapTogglesAndLongPressUnlocks() {
        val am = rule.activity.getSystemService(ActivityManager::class.java)!!
        rule.onNodeWithText("🔓 锁定手势").performClick()
        rule.onNodeWithText("🔒 已锁定").assertExists()
        rule.onNodeWithText("手势已锁定：上滑 / Home 已屏蔽").assertExists()
        // Locking must also enter lock-task mode, not only change the button label.
        assertNotEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        // A long press on the locked button forces an unlock, which also shows a toast.
        rule.onNodeWithText("🔒 已锁定").performTouchInput { longClick() }
        rule.onNodeWithText("🔓 锁定手势").assertExists()
        rule.onNodeWithText("未锁定：系统手势仍会生效").assertExists()
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)
        assertEquals("已强制解除手势锁", ShadowToast.getTextOfLatestToast())
        // a long press while unlocked does nothing
        rule.onNodeWithText("🔓 锁定手势").performTouchInput { longClick() }
        rule.onNodeWithText("🔓 锁定手势").assertExists()
    }

    @Test fun consoleHidesShowsRefreshesAndClears() {
        rule.onAllNodesWithText("收起")[0].performClick()
        rule.onNodeWithText("发送").assertDoesNotExist()
        rule.onNodeWithText("终端").performClick()
        rule.onNodeWithText("发送").assertExists()
        // An empty rootfs/bin/bash file is enough for Refresh to report proot as ready, as the
        // next assertion expects.
        File(rule.activity.filesDir, "rootfs/bin").mkdirs()
        File(rule.activity.filesDir, "rootfs/bin/bash").writeText("")
        rule.onNodeWithText("刷新").performClick()
        rule.onNodeWithText("proot：就绪 ｜ payload：未导入").assertExists()
        rule.onNodeWithText("选择 payload 压缩包").assertExists()
        rule.onNodeWithText("清空").performClick()
        // After the refresh the status reads 就绪, so once the console is cleared no node shows 未初始化
        // any more.
        rule.onNodeWithText("proot：未初始化").assertDoesNotExist()
    }

    @Test fun stateProviderAnswersActiveWhileResumed() {
        val uri = Uri.parse("content://com.valvavik.sim.state")
        val resolver = rule.activity.contentResolver
        assertEquals(1, resolver.call(uri, "active", null, null)!!.getInt("active"))
        // STARTED means paused, so SimState.resumed is false and the provider answers 0.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(0, resolver.call(uri, "active", null, null)!!.getInt("active"))
    }
}
