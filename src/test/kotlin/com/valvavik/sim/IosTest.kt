/*
 * End-to-end checks of starting iOS under Robolectric. Before each case, proot is initialised, a
 * payload with run/root.qcow2 is imported and "启动 iOS" is clicked, then setup waits for the touch
 * channel to connect. The cases check the QEMU binary and the boot and VNC log lines, how a tap on
 * the screen centre becomes sensor coordinates, and how stopping frees port 5900 and QEMU.
 * killQemuCount runs after every case, and the stop case expects it to return 0.
 */
package com.valvavik.sim

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

// Short names: the touch socket's path under Robolectric's temp folder must stay within 107 bytes.
@RunWith(RobolectricTestRunner::class)
class IosTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Before fun startIos() {
        rule.initProot()
        rule.importPayload("run/root.qcow2")
        rule.awaitLine("✅ payload 已就绪")
        rule.clickUnderConsole("启动 iOS")
        rule.onNodeWithText("启动 iOS").assertIsNotEnabled()   // no second start while the core is prepared
        // Waiting here means every case begins with the touch channel already connected.
        rule.awaitLine("触摸通道已连接")
    }

    @After fun cleanUp() { killQemuCount() }

    @Test fun start() {
        val files = rule.activity.filesDir
        assertTrue(File(files, "rootfs/opt/ios14/bin/qemu-system-aarch64").isFile)
        rule.awaitLine("QEMU emulator version")
        rule.awaitLine("VNC 已就绪（内置画面）")
        rule.awaitLine("iOS 14 boot complete")   // tailed from the serial log
        val log = File(files, "console.log").readText()
        // console.log in filesDir must record the start marker and both the qemu and vnc liveness
        // flags.
        assertTrue(log.contains("=== click start ===") && log.contains("qemu alive=true") && log.contains("vnc=true"))
    }

    @Test fun touch() {
        // The dashboard title iOS14 disappears once the video picture replaces the dashboard.
        rule.awaitUntil(20_000, "video") { rule.onAllNodesWithText("iOS14").fetchSemanticsNodes().isEmpty() }
        rule.onRoot().performTouchInput { down(center); up() }
        // the middle of the picture is the middle of the sensor, whose y runs upwards
        rule.awaitLine("touch contact=0 phase=1 x=3229 y=6988")
        rule.awaitLine("touch contact=0 phase=3 x=3229 y=6988")
    }

    @Test fun stop() {
        rule.onNodeWithText("停止").performClick()
        rule.awaitLine("已停止：清理 QEMU 进程")
        rule.awaitLine("端口 5900 已释放")
        rule.awaitLine("QEMU 已退出")
        rule.onNodeWithText("启动 iOS").assertExists()
        assertFalse(isVncPortOpen())
        // After a stop there must be no QEMU process left to kill.
        assertEquals(0, killQemuCount())
    }
}
