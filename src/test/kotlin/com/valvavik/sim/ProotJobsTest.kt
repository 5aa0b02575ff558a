/*
 * Robolectric checks of proot jobs driven through the UI: unpacking the rootfs, running console
 * commands inside PRoot, and importing payload archives, including refusals for an archive without
 * run/root.qcow2 and for a document that does not exist. Each case starts from a fresh
 * MainActivity. Most first call initProot, which points nativeLibraryDir at stubs/native and waits
 * for the ready line.
 */
package com.valvavik.sim

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProotJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun initUnpacksRootfs() {
        rule.initProot()
        assertTrue(File(rule.activity.filesDir, "rootfs/bin/bash").isFile)
        rule.onNodeWithText("proot：就绪 ｜ payload：未导入").assertExists()
        rule.onNodeWithText("选择 payload 压缩包").assertExists()
    }

    @Test fun commandRunsInsideProot() {
        // Send stays disabled until proot has been initialised.
        rule.onNodeWithText("发送").assertIsNotEnabled()
        rule.initProot()
        // The expected output comes from the host's own uname, because PRoot runs commands on the
        // host kernel.
        val kernel = ProcessBuilder("uname", "-a").start().inputStream.bufferedReader().readText().trim()
        rule.onNode(hasSetTextAction()).performTextReplacement("uname -a")
        rule.onNodeWithText("发送").performClick()
        rule.awaitLine("$ uname -a")
        rule.awaitLine(kernel)
        rule.onNode(hasSetTextAction()).performTextReplacement("echo home=\$HOME")
        rule.onNodeWithText("发送").performClick()
        // The escaped dollar sign keeps Kotlin from interpolating, so the shell expands HOME,
        // which is /root under the cleared environment.
        rule.awaitLine("home=/root")   // env -i inside PRoot
        rule.onNodeWithText("清空").performClick()
        // A command made only of spaces must send nothing, so after clearing no line containing
        // "$" appears.
        rule.onNode(hasSetTextAction()).performTextReplacement("   ")
        rule.onNodeWithText("发送").performClick()
        rule.waitForIdle()
        assertTrue(rule.onAllNodes(hasText("$", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test fun payloadImportStreamsThroughTar() {
        rule.initProot()
        // The archive is tarred from the entry's top directory, so the archive holds
        // run/root.qcow2 at that path.
        rule.importPayload("run/root.qcow2")
        rule.awaitLine("✅ payload 已就绪")
        assertTrue(File(rule.activity.filesDir, "payload/run/root.qcow2").isFile)
        rule.onNodeWithText("启动 iOS").assertExists()
    }

    @Test fun payloadWithoutRootImageIsRefused() {
        rule.initProot()
        rule.importPayload("run/other.img")
        rule.awaitLine("校验失败：压缩包内应包含 run/root.qcow2")
        rule.awaitLine("❌ 导入失败")
        rule.onNodeWithText("选择 payload 压缩包").assertExists()
    }

    @Test fun missingDocumentEndsTheImport() {
        rule.initProot()
        // For null no archive is built, so the picker result points at a file that this case never
        // wrote.
        rule.importPayload(null)
        rule.awaitLine("读取失败")
        rule.awaitLine("❌ 导入失败")
    }
}
