/*
 * Runs an on-device iOS emulator session from one Compose screen: it sets up a proot environment,
 * imports a payload archive, starts QEMU, then shows its VNC frames full-screen and forwards
 * touches over a socket. All session state is remembered Compose state inside SimShell. The local
 * functions run blocking work on Dispatchers.IO and write results back on the composition's scope,
 * appending progress to the shared lines list shown in the console overlay. The dashboard's single
 * action button walks through init, import and start in that order, because each stage is gated on
 * the state the previous one leaves. A gesture lock toggles system-gesture exclusion and reports
 * each change to the host through onToggleLock.
 */
package com.valvavik.sim

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.systemGestureExclusion
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraints
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SimShell(onToggleLock: (Boolean) -> Unit) {
    // locked mirrors the value last passed to onToggleLock; it changes only through setLock.
    var locked by remember { mutableStateOf(false) }
    // ready, busy and payloadPath keep their MutableState holders as separate vals because
    // simShellRefreshStatus and importLaunch take the holders and write them directly.
    val readyState = remember { mutableStateOf(false) }
    var ready by readyState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val payloadPathState = remember { mutableStateOf<String?>(null) }
    var payloadPath by payloadPathState
    var qemuRunning by remember { mutableStateOf(false) }
    // frame, vncWidth, vncHeight and frameSeq are written together by the VNC frame callback;
    // frameSeq counts received frames and keys VideoScreen's image so it is rebuilt on every
    // frame, not only when the frame reference changes.
    var frame by remember { mutableStateOf<Bitmap?>(null) }
    var vncWidth by remember { mutableStateOf(0) }
    var vncHeight by remember { mutableStateOf(0) }
    var bridgeOk by remember { mutableStateOf(false) }
    var showConsole by remember { mutableStateOf(true) }
    var frameSeq by remember { mutableStateOf(0) }
    // The console log. Every stage appends here, and because it is a snapshot list the LazyColumn
    // recomposes on each change.
    val lines = remember { mutableStateListOf<String>() }
    var input by remember { mutableStateOf("uname -a") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The live resources of one session: startIos sets them, and stopIos or the exit path of
    // startIos clears them.
    var qemuProcess by remember { mutableStateOf<Process?>(null) }
    var vncClient by remember { mutableStateOf<VncClient?>(null) }
    var touchBridge by remember { mutableStateOf<TouchBridge?>(null) }

    // Re-reads readiness and the payload location from disk through ProotRuntime and writes both
    // into state.
    fun refreshStatus() = simShellRefreshStatus(context, readyState, payloadPathState)

    fun initEnv() {
        // busy guards against a second run while one is in progress, in addition to the disabled
        // button.
        if (busy) return
        busy = true
        lines.add("=== 初始化 rootfs（首次约 30~60 秒）===")
        scope.launch {
            val logs = ArrayList<String>()
            // Logs are collected on the IO thread and only added to lines after returning to the
            // composition scope, so the snapshot list is not mutated from the IO dispatcher.
            val ok = withContext(Dispatchers.IO) { initEnvOk(context.applicationContext, logs) }
            lines.addAll(logs)
            busy = false
            // refreshStatus runs before the result line so ready flips and the dashboard moves on
            // to the import button.
            refreshStatus()
            lines.add(if (ok) "✅ proot 环境就绪" else "❌ 初始化失败")
        }
    }

    // Sets no busy flag, so several commands may be in flight at once and their output appears in
    // completion order; blank output adds nothing.
    fun runCommand() {
        val cmd = input.trim()
        if (cmd.isEmpty()) return
        if (!ready) { lines.add("请先初始化 proot 环境"); return }
        lines.add("$ $cmd")
        scope.launch {
            val out = withContext(Dispatchers.IO) { runCommandOut(context, cmd) }
            if (out.isNotBlank()) lines.addAll(out.lines())
        }
    }

    // Keeps the local lock state and the host callback in step.
    fun setLock(want: Boolean) {
        locked = want
        onToggleLock(want)
    }

    // 简单的同步文件日志
    fun fileLog(msg: String) = simShellFileLog(context, msg)

    // 启动 iOS：释放核心、自检、启动 QEMU，再接入 VNC 画面与触摸通道，最后跟踪串口日志
    fun startIos() {
        // fileLog writes to console.log in filesDir, separate from the on-screen log.
        fileLog("=== click start ===")
        // The payload is looked up on disk at tap time rather than taken from payloadPath state.
        val payload = ProotRuntime.findPayload(context)
        fileLog("payload=$payload ready=$ready")
        if (payload == null) {
            lines.add("payload 未导入：请点“选择 payload 压缩包”")
            Toast.makeText(context, "payload 未导入", Toast.LENGTH_SHORT).show()
            return
        }
        if (!ready) {
            lines.add("请先初始化 proot 环境")
            Toast.makeText(context, "proot 环境未就绪", Toast.LENGTH_SHORT).show()
            return
        }
        // busy disables the button from the tap until QEMU is started or startup fails, so a
        // second tap cannot start a second QEMU.
        if (busy) return
        busy = true
        scope.launch {
            lines.add("=== 准备内核/QEMU 核心 ===")
            val coreLogs = ArrayList<String>()
            val coreOk = withContext(Dispatchers.IO) { prepareCoreOk(context, coreLogs) }
            lines.addAll(coreLogs)
            // Failure paths return without touching qemuRunning and clear busy, so the start button
            // is enabled again.
            if (!coreOk) { busy = false; lines.add("❌ QEMU 核心释放失败"); return@launch }
            // The self-test passes only when its output contains the QEMU version banner; any
            // other output, including empty output, aborts. At most 800 characters go to the file
            // log.
            val test = withContext(Dispatchers.IO) { selfTestMessage(context) }
            fileLog("selfTest=${test.take(800)}")
            lines.addAll(test.lines())
            if (!test.contains("QEMU emulator version")) {
                busy = false; lines.add("❌ 自检失败（见上方报错）"); return@launch
            }
            lines.add("=== 启动 iOS（QEMU/TCG）===")
            fileLog("starting qemu")
            // A null process ends startup here. startQemuProcess writes its own messages into lines.
            val process = withContext(Dispatchers.IO) { startQemuProcess(context, payload, lines) }.also { busy = false } ?: return@launch
            qemuProcess = process
            qemuRunning = true
            fileLog("qemu alive=${process.isAlive}")
            // QEMU output is read in a separate IO coroutine, concurrently with the VNC wait
            // below.
            scope.launch(Dispatchers.IO) { readQemuOutput(process, scope, context, lines) }
            val vnc = withContext(Dispatchers.IO) { ProotRuntime.waitVnc() }
            fileLog("vnc=$vnc")
            lines.add(if (vnc) "VNC 已就绪（内置画面）" else "VNC 未监听")
            if (vnc) {
                // 触摸通道 + 内置 VNC 客户端
                val bridge = TouchBridge(File(payload, "run/touch.sock").absolutePath)
                var connected = false
                // Up to 20 connect attempts with 300 ms pauses, about 5.7 s of waiting at most;
                // once connected, the remaining iterations do nothing.
                repeat(20) { if (!connected) { connected = bridge.connect(); if (!connected) delay(300) } }
                // The bridge is kept even when unconnected; bridgeOk alone records the outcome and
                // picks the dashboard's waiting text.
                bridgeOk = connected
                touchBridge = bridge
                lines.add(if (connected) "触摸通道已连接" else "触摸通道未连接（触摸不可用）")

                // Connects to QEMU's VNC server on localhost port 5900. The message callback posts
                // to scope so lines is only changed from the composition scope.
                val client = VncClient(
                    "127.0.0.1",
                    5900,
                    { bmp, w, h -> frame = bmp; vncWidth = w; vncHeight = h; frameSeq++ },
                    { msg -> scope.launch { lines.add(msg) } },
                )
                client.start()
                vncClient = client
            }

            // 串口日志：按偏移只追新增，每次最多贴 20 行
            lines.add("---- 串口日志 ----")
            // Offset into the serial log. It advances only when a non-blank chunk arrives, and
            // only the last 20 non-blank lines of each chunk reach the screen; earlier lines in
            // that chunk are dropped.
            var serialPos = 0L
            // Polls every 2 s until the process exits, whether on its own or because stopIos
            // destroyed it.
            while (process.isAlive) {
                delay(2000)
                val chunk = withContext(Dispatchers.IO) { ProotRuntime.readSerialNew(payload, serialPos) }
                if (chunk.first.isNotBlank()) {
                    serialPos = chunk.second
                    lines.addAll(chunk.first.lines().filter { it.isNotBlank() }.takeLast(20))
                }
            }
            // A QEMU that exited on its own leaves its VNC client and touch bridge open: close them,
            // unless a stop already did or a newer start holds them.
            if (qemuProcess === process) {
                vncClient?.stop(); vncClient = null
                touchBridge?.close(); touchBridge = null
            }
            // Runs after either kind of exit, so the start button is re-enabled.
            qemuRunning = false
            qemuProcess = null
            // exitValue is read only after isAlive turned false, when the exit code exists.
            lines.add("QEMU 已退出（code=${process.exitValue()}）")
        }
    }

    // 停止：关闭 VNC 客户端与触摸通道，结束 QEMU 进程，再检查 5900 端口
    fun stopIos() {
        // The process is captured before launching, so the coroutine stops the session that was
        // current at tap time. The client and bridge are closed before QEMU is killed.
        val process = qemuProcess
        scope.launch {
            lines.add("正在停止…")
            vncClient?.stop()
            vncClient = null
            touchBridge?.close()
            touchBridge = null
            // Clearing frame makes the root Box fall back to the dashboard.
            frame = null
            bridgeOk = false
            // killed is the count reported in the final message.
            val killed = withContext(Dispatchers.IO) { ProotRuntime.killQemu() }
            if (process != null) {
                // A normal destroy gets a 500 ms grace period before destroyForcibly.
                try { process.destroy() } catch (_: Throwable) {}
                delay(500)
                if (process.isAlive) try { process.destroyForcibly() } catch (_: Throwable) {}
            }
            qemuRunning = false
            qemuProcess = null
            // A short pause before probing port 5900, so the port has time to close and the report
            // is meaningful.
            delay(400)
            val portBusy = withContext(Dispatchers.IO) { isVncPortOpen() }
            lines.add("已停止：清理 QEMU 进程 $killed 个；端口 5900 ${if (portBusy) "仍被占用" else "已释放"}")
        }
    }

    // 导入 payload 压缩包，流式解压到 App 私有目录
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // importLaunch reports the result, clears busy and refreshes the status through
            // findPayload.
            busy = true
            // Set and logged on the main thread before the IO work starts.
            lines.add("=== 导入 payload 压缩包（流式解压到 App 私有目录）===")
            // The holders are passed so importLaunch can update busy, ready and payloadPath when
            // it finishes.
            scope.launch { importLaunch(lines, context, uri, busyState, readyState, payloadPathState) }
        }
    }

    // 初始拉状态 + 提示信息
    LaunchedEffect(Unit) {
        // Runs once on first composition. refreshStatus writes the state synchronously, so the
        // lines below already read the fresh ready and payloadPath.
        refreshStatus()
        lines.add("iOS14 模拟器 · P3（内置画面 + 真实触摸）")
        lines.add("手势锁：点一下屏蔽系统上滑/Home，再点解除；长按 2 秒强制解除。")
        lines.add("proot：${if (ready) "就绪" else "未初始化"}")
        lines.add("payload：${payloadPath ?: "未导入"}")
    }

    // 锁定时排除系统手势区域
    var rootModifier: Modifier = Modifier.fillMaxSize().background(Color.Black)
    // Gesture exclusion is applied only while locked.
    if (locked) rootModifier = rootModifier.systemGestureExclusion()

    // 根布局：若拿到 VNC 画面，则全屏内置视频；否则显示仪表盘
    Box(modifier = rootModifier, contentAlignment = Alignment.TopStart) {
        val bitmap = frame
        // The video is shown only with a running QEMU, a frame in hand and a positive width;
        // otherwise the dashboard remains.
        if (qemuRunning && bitmap != null && vncWidth > 0) {
            VideoScreen(
                bitmap = bitmap,
                vncW = vncWidth, vncH = vncHeight,
                frameSeq = frameSeq,
                onTouch = { contact, phase, vx, vy ->
                    touchBridge?.send(contact, phase, vx, vy)
                },
            )
        } else {
            Column(
                modifier = Modifier.fillMaxSize().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(text = "iOS14", color = Color(0xFFEDEDED), fontSize = 42.sp, fontWeight = FontWeight.Bold)
                Text(text = "模拟器 · P3", color = Color(0xFF8A8A8A), fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                Text(
                    text = if (locked) "手势已锁定：上滑 / Home 已屏蔽" else "未锁定：系统手势仍会生效",
                    color = if (locked) Color(0xFF7CDE8A) else Color(0xFFFFB86B),
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "proot：${if (ready) "就绪" else "未初始化"} ｜ payload：${if (payloadPath != null) "已导入" else "未导入"}",
                    color = Color(0xFF9E9E9E),
                    fontSize = 11.sp,
                )
                if (qemuRunning) {
                    Spacer(Modifier.height(6.dp))
                    Text(text = if (bridgeOk) "等待画面…" else "画面/触摸通道未就绪",
                        color = Color(0xFF9E9E9E), fontSize = 11.sp)
                }
                Spacer(Modifier.height(12.dp))
                Row(modifier = Modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // One button at a time: not ready leads to init, ready without payload leads
                    // to import, and otherwise start, which stays disabled while QEMU runs or a
                    // start is in progress.
                    if (!ready) {
                        Button(onClick = { initEnv() }, enabled = !busy) {
                            Text(if (busy) "初始化中…" else "初始化 proot")
                        }
                    } else if (payloadPath == null) {
                        Button(onClick = { importLauncher.launch(arrayOf("*/*")) }, enabled = !busy) {
                            Text(if (busy) "导入中…" else "选择 payload 压缩包")
                        }
                    } else {
                        Button(onClick = { startIos() }, enabled = !qemuRunning && !busy) {
                            Text(if (qemuRunning) "iOS 运行中" else "启动 iOS")
                        }
                    }
                }
            }
        }

        // 终端/日志浮层
        if (showConsole) {
            // The console covers the bottom 42% of the screen and draws above the video at zIndex
            // 1.
            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .fillMaxHeight(0.42f).zIndex(1f),
                color = Color(0xF00D0D0D),
            ) {
                Column(Modifier.padding(8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("终端", color = Color(0xFF9BE7A6), fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                        Spacer(Modifier.weight(1f))
                        // Stop is enabled only while QEMU is running.
                        TextButton(onClick = { stopIos() }, enabled = qemuRunning) { Text("停止") }
                        TextButton(onClick = { refreshStatus() }) { Text("刷新") }
                        TextButton(onClick = { lines.clear() }) { Text("清空") }
                        TextButton(onClick = { showConsole = false }) { Text("收起") }
                    }
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // Items are addressed by index into the snapshot list.
                        items(lines.size) { i -> Text(lines[i], color = Color(0xFFB9F6CA), fontSize = 10.sp, fontFamily = FontFamily.Monospace) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(value = input, onValueChange = { input = it }, modifier = Modifier.weight(1f),
                            textStyle = LocalTextStyle.current.copy(fontSize = 12.sp, fontFamily = FontFamily.Monospace),
                            singleLine = true)
                        Spacer(Modifier.width(8.dp))
                        // Sending is enabled only once proot is ready.
                        Button(onClick = { runCommand() }, enabled = ready) { Text("发送") }
                    }
                }
            }
        }

        // 终端开关
        Surface(
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp, end = 130.dp).zIndex(3f),
            shape = MaterialTheme.shapes.large,
            color = Color(0xCC2A2A2A),
        ) {
            // Drawn at zIndex 3, so the toggle stays reachable above both the video and the
            // console.
            TextButton(onClick = { showConsole = !showConsole }) {
                Text(if (showConsole) "收起" else "终端", color = Color.White, fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace)
            }
        }

        // 手势锁：点按切换，长按强制解除
        Surface(
            modifier = Modifier.align(Alignment.TopCenter).padding(start = 130.dp, top = 12.dp).zIndex(3f)
                .pointerInput(locked) {
                    // The detector restarts whenever locked changes. A tap toggles the lock; a
                    // long press only ever unlocks.
                    detectTapGestures(
                        onLongPress = {
                            if (locked) {
                                setLock(false)
                                Toast.makeText(context, "已强制解除手势锁", Toast.LENGTH_SHORT).show()
                            }
                        },
                        onTap = { setLock(!locked) },
                    )
                },
            shape = MaterialTheme.shapes.large,
            color = if (locked) Color(0xCC1F6B3A) else Color(0xCC2A2A2A),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(if (locked) "🔒 已锁定" else "🔓 锁定手势", color = Color.White, fontSize = 12.sp,
                    fontWeight = FontWeight.Medium)
                Text("长按 2 秒解除", color = Color(0xFFBDBDBD), fontSize = 9.sp)
            }
        }
    }
}

/**
 * payloadPath becomes null when no payload is found, which brings back the import button.
 */
internal fun simShellRefreshStatus(ctx: Context, ready: MutableState<Boolean>, payloadPath: MutableState<String?>) {
    ready.value = ProotRuntime.isReady(ctx)
    payloadPath.value = ProotRuntime.findPayload(ctx)?.absolutePath
}

internal fun simShellFileLog(ctx: Context, msg: String) {
    // Each line is prefixed with epoch milliseconds. Any failure is swallowed so logging never
    // interrupts startup.
    try { File(ctx.filesDir, "console.log").appendText("${System.currentTimeMillis()} $msg\n") } catch (_: Throwable) {}
}

// 内置视频画面：按画幅等比居中 + 触摸映射到传感器坐标
// ★ key(frameSeq) 每收到新帧就重建 ImageBitmap，画面随帧刷新。
@Composable
private fun VideoScreen(
    bitmap: Bitmap, vncW: Int, vncH: Int,
    frameSeq: Int,
    onTouch: (contact: Int, phase: Int, vx: Int, vy: Int) -> Unit,
) {
    // Fits the VNC frame into the available box and hands the same fit parameters to the touch
    // handler, so touches line up with the image drawn by ContentScale.Fit.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val d = LocalDensity.current
        // Box size in pixels, the same unit the pointer events use.
        val sw = with(d) { maxWidth.toPx() }; val sh = with(d) { maxHeight.toPx() }
        // Uniform scale plus centering offsets, for example a 1080x2400 box and a 750x1334 frame
        // give scale = min(1.44, 1.799) = 1.44, ox = 0 and oy = (2400 − 1920.96) / 2 = 239.52.
        val scale = minOf(sw / vncW, sh / vncH); val ox = (sw - vncW * scale) / 2f; val oy = (sh - vncH * scale) / 2f
        // A new frameSeq discards the old Image and converts the current bitmap again.
        key(frameSeq) {
            Image(bitmap = bitmap.asImageBitmap(), contentDescription = null,
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        }
        // scale, ox and oy come only from these four keys, so the gesture loop restarts with fresh
        // values whenever the frame size or box size changes.
        // 屏幕坐标 → 传感器坐标（phase 1 按下 / 2 移动 / 3 抬起）
        Box(modifier = Modifier.fillMaxSize().pointerInput(vncW, vncH, sw, sh,
            block = VideoTouchHandler(ox, scale, oy, vncW, vncH, onTouch)))
    }
}
