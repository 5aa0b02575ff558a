package com.valvavik.sim

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.io.File

// Drives SimShell as a user does: buttons by their text, console lines by scrolling the console to them.
typealias SimRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** The phone's package manager would point nativeLibraryDir at the APK's libs: here, stubs/native. */
fun SimRule.useNativeStubs() {
    activity.applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
}

/** Clicks a dashboard button: the console overlay covers it, so it is folded away first, then shown again. */
fun SimRule.clickUnderConsole(text: String) {
    onAllNodesWithText("收起")[0].performClick()
    onNodeWithText(text).performClick()
    onNodeWithText("终端").performClick()
}

/** Waits for a console line (or any text on screen), moving the app's clock on with real time. */
fun SimRule.awaitLine(text: String, timeoutMs: Long = 30_000) = awaitUntil(timeoutMs, "console line $text") {
    runCatching { onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
}

fun SimRule.awaitUntil(timeoutMs: Long, what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(100)
        mainClock.advanceTimeBy(100)
    }
}

/** J2 through the UI: "初始化 proot" unpacks the ubuntu-base.tar asset into files/rootfs. */
fun SimRule.initProot() {
    useNativeStubs()
    clickUnderConsole("初始化 proot")
    awaitLine("✅ proot 环境就绪")
}

/** J4 through the UI: the document picker is answered with a .tar.gz holding [entry], or with a missing one for null. */
fun SimRule.importPayload(entry: String?) {
    val archive = File(activity.cacheDir, "payload.tar.gz")
    if (entry != null) {
        val dir = File(activity.cacheDir, "payload-src").apply { File(this, entry).apply { parentFile!!.mkdirs() }.writeText("qcow") }
        check(ProcessBuilder("tar", "-czf", archive.path, "-C", dir.path, entry.substringBefore('/')).start().waitFor() == 0)
    }
    clickUnderConsole("选择 payload 压缩包")
    val started = org.robolectric.Shadows.shadowOf(activity).nextStartedActivityForResult
    org.robolectric.Shadows.shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK,
        android.content.Intent().setData(android.net.Uri.fromFile(archive)))
}
