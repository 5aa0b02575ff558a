package com.valvavik.sim

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The app's start here: MainActivity in Robolectric, its host on this machine, with stubs/native as the
 * native-library folder. Each step of -Dsim.steps (';'-separated) is done as a user would: a button's text
 * clicks it (the document picker is answered with -Dsim.payload), "type:CMD" fills the console field,
 * "tap" touches the middle of the screen. After each step the screen's texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SimHost {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        val act = rule.activity
        act.applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
        settle()
        show("start")
        for (step in System.getProperty("sim.steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            when {
                step.startsWith("type:") -> rule.onNode(hasSetTextAction()).performTextReplacement(step.removePrefix("type:"))
                step == "tap" -> rule.onRoot().performTouchInput { down(center); up() }
                step in listOf("停止", "刷新", "清空", "发送", "收起", "终端") || step.startsWith("🔓") || step.startsWith("🔒") ->
                    rule.onAllNodesWithText(step)[0].performClick()
                else -> {
                    rule.onAllNodesWithText("收起")[0].performClick()   // the console overlay covers the dashboard
                    rule.onNodeWithText(step).performClick()
                    rule.onNodeWithText("终端").performClick()
                    if (step == "选择 payload 压缩包") {
                        val started = shadowOf(act).nextStartedActivityForResult
                        val file = File(System.getProperty("sim.payload") ?: error("-Dsim.payload=FILE.tar.gz answers the picker"))
                        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
                    }
                }
            }
            settle()
            show(step)
        }
        killQemuCount()   // the host goes away with the app: the VM it started goes too, freeing port 5900
    }

    private fun consoleRows(): Int =
        rule.onNode(hasScrollAction() and !hasSetTextAction()).fetchSemanticsNode().config.getOrNull(SemanticsProperties.CollectionInfo)?.rowCount ?: 0

    /** Waits until no button is busy and the console has stopped growing for 3 s (60 s at most). */
    private fun settle() {
        val end = System.currentTimeMillis() + 60_000
        var rows = -1; var since = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            Thread.sleep(200)
            rule.mainClock.advanceTimeBy(200)   // the app's delay()s run on the test clock
            val busy = listOf("初始化中…", "导入中…").any { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() }
            val now = if (rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isEmpty()) 0 else consoleRows()
            if (busy || now != rows) { rows = now; since = System.currentTimeMillis() } else if (System.currentTimeMillis() - since > 3000) break
        }
    }

    private fun show(step: String) {
        val rows = if (rule.onAllNodes(hasScrollAction()).fetchSemanticsNodes().isEmpty()) 0 else consoleRows()
        if (rows > 0) rule.onNode(hasScrollAction() and !hasSetTextAction()).performScrollToIndex(rows - 1)
        println("==== screen after: $step ====")
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { println("  [$it]") }
            n.children.forEach { walk(it) }
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        if (rule.onAllNodes(hasText("iOS14")).fetchSemanticsNodes().isEmpty()) println("  <video: VNC frame shown full screen>")
    }
}
