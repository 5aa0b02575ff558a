/*
 * Runs shell commands and a QEMU virtual machine inside a PRoot guest root that the app unpacks
 * into its private files directory. Setup goes in order: ensureRootfs extracts a bundled tar into
 * rootfs, prepareCore copies the QEMU binary, libraries and keymaps into rootfs/opt/ios14, and
 * findPayload checks that a payload directory holds run/root.qcow2. run and startQemu build the
 * same PRoot argument list through prootCommand and the host-side variables through prepareEnv.
 * run waits and collects output, while startQemu returns the live Process. Callers then poll
 * waitVnc or isPortOpen, read the serial log incrementally with readSerialNew, and stop the VM
 * with killQemu.
 */
package com.valvavik.sim

import android.content.Context
import java.io.File
import java.io.RandomAccessFile
import java.net.Socket
import java.util.concurrent.TimeUnit

/**
 * 在 PRoot 内一键跑命令。
 */
object ProotRuntime {

    fun nativeDir(ctx: Context): File =
        File(ctx.applicationInfo.nativeLibraryDir)

    fun rootfsDir(ctx: Context): File = File(ctx.filesDir, "rootfs")

    /**
     * Readiness rests only on rootfs/bin/bash being a regular file, so a partly extracted tree
     * that already holds it counts as ready.
     */
    fun isReady(ctx: Context): Boolean = File(rootfsDir(ctx), "bin/bash").isFile

    fun payloadDir(ctx: Context): File = File(ctx.filesDir, "payload")

    fun findPayload(ctx: Context): File? {
        val d = payloadDir(ctx)
        return if (File(d, "run/root.qcow2").isFile) d else null
    }

    /** 用 Android 自带的 /system/bin/tar 把内置 Ubuntu 基础系统解压进 filesDir/rootfs */
    fun ensureRootfs(ctx: Context, log: (String) -> Unit): Boolean {
        val rootfs = rootfsDir(ctx)
        if (isReady(ctx)) {
            log("rootfs 已就绪：${rootfs.absolutePath}")
            return true
        }
        // 兼容 .tar.gz 与 .tar
        val names = ctx.assets.list("") ?: emptyArray()
        // Takes the first listed asset with exactly one of the two archive names; if neither is
        // listed it still tries the plain tar name, and assets.open then throws.
        val assetName = names.firstOrNull { it == "ubuntu-base.tar" || it == "ubuntu-base.tar.gz" }
            ?: "ubuntu-base.tar"
        val gz = assetName.endsWith(".gz")
        log("首次初始化：释放内置 rootfs（$assetName）…")
        val tmp = File(ctx.filesDir, if (gz) "ubuntu-base.tar.gz" else "ubuntu-base.tar")
        // The asset is copied to a real file first because /system/bin/tar runs as a separate
        // process and needs a filesystem path.
        ctx.assets.open(assetName).use { input -> tmp.outputStream().use { input.copyTo(it) } }
        log("已写出：${tmp.length() / 1024 / 1024} MB，开始解压…")
        rootfs.mkdirs()
        val pb = ProcessBuilder(
            "/system/bin/tar",
            if (gz) "-xzf" else "-xf",
            tmp.absolutePath,
            "-C",
            rootfs.absolutePath,
        ).redirectErrorStream(true)
        val p = pb.start()
        // Output is read to the end before waitFor, so the child does not stall on a full pipe;
        // stderr is merged into the same stream.
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        log("解压结束（rc=${p.exitValue()}）")
        // The temporary archive is deleted whatever tar returned; success is judged by isReady,
        // not by the exit code, and only the first 1500 characters of output are logged on
        // failure.
        tmp.delete()
        val ok = isReady(ctx)
        if (!ok) log("解压失败输出：\n" + out.take(1500))
        return ok
    }

    /**
     * 把内置的精简 QEMU 核心（qemu-system-aarch64 + libs + keymaps）释放进
     * rootfs/opt/ios14/。版本标记文件确保 core 更新后能覆盖。
     */
    fun prepareCore(ctx: Context, log: (String) -> Unit): Boolean {
        val coreDir = File(rootfsDir(ctx), "opt/ios14")
        val stamp = File(coreDir, "VERSION")
        // 仅当有运行所需的核心文件（主二进制 > 50MB）才信任 VERSION 戳，否则整体重新释放。
        val want = runCatching { ctx.assets.open("core/VERSION").bufferedReader().use { it.readText() }.trim() }
            .getOrNull() ?: "p3-1"
        val qemuBin = File(coreDir, "bin/qemu-system-aarch64")
        // The stamp counts only with a matching version and a binary over 52,428,800 bytes;
        // otherwise every core file is copied again and overwritten.
        val have = stamp.isFile && stamp.readText().trim() == want &&
            qemuBin.isFile && qemuBin.length() > 50L * 1024 * 1024
        if (have) return true

        log("释放内置 QEMU 核心（约 160MB，首次较慢）…")
        copyAsset(ctx, "core/qemu-system-aarch64", qemuBin)
        val libs = ctx.assets.list("core/libs") ?: emptyArray()
        for (name in libs) copyAsset(ctx, "core/libs/$name", File(coreDir, "libs/$name"))
        for (name in ctx.assets.list("core/keymaps") ?: emptyArray()) {
            copyAsset(ctx, "core/keymaps/$name", File(coreDir, "qemu/keymaps/$name"))
        }
        qemuBin.setExecutable(true)
        stamp.parentFile?.mkdirs()
        // The stamp is written after all copies, so if a copy throws, no matching stamp exists and
        // the next call releases everything again.
        stamp.writeText(want)
        log("QEMU 核心释放完成（依赖库 ${libs.size} 个）")
        return qemuBin.isFile
    }

    /**
     * Creates parent directories and overwrites dest; a missing asset throws to the caller.
     */
    private fun copyAsset(ctx: Context, assetPath: String, dest: File) {
        dest.parentFile?.mkdirs()
        ctx.assets.open(assetPath).use { input -> dest.outputStream().use { input.copyTo(it) } }
    }

    /**
     * 在 PRoot 内跑一条命令，返回 stdout+stderr（带超时）。
     */
    fun run(ctx: Context, command: String, timeoutSec: Int = 120): String {
        val cmd = prootCommand(ctx, null, command)
        val pb = ProcessBuilder(cmd).redirectErrorStream(true)
        prepareEnv(pb, ctx)
        val p = pb.start()
        val sb = StringBuilder()
        // A separate thread drains the merged output so that waitFor can enforce the timeout while
        // the pipe keeps flowing.
        val reader = Thread {
            try {
                p.inputStream.bufferedReader().forEachLine { sb.append(it).append('\n') }
            } catch (_: Throwable) {
            }
        }
        reader.isDaemon = true
        reader.start()
        // An interrupt or other error while waiting counts as not finished and takes the kill
        // path.
        val finished = try {
            p.waitFor(timeoutSec.toLong(), TimeUnit.SECONDS)
        } catch (_: Throwable) {
            false
        }
        if (!finished) {
            try {
                p.destroyForcibly()
            } catch (_: Throwable) {
            }
            // After the kill the reader gets up to 800 ms for the last lines before the timeout
            // note is appended.
            reader.join(800)
            return sb.toString() + "\n[超时 ${timeoutSec} 秒，已终止]"
        }
        // 子进程已退出，管道会关；join 给点时间把残余行读完
        reader.join(1200)
        return sb.toString()
    }

    /** 自测：在 PRoot 内调用真 qemu-system-aarch64，返回版本输出。 */
    fun selfTest(ctx: Context): String {
        // The test succeeds only if prepareCore has placed the binary and its libraries under
        // /opt/ios14.
        val cmd = "LD_LIBRARY_PATH=/opt/ios14/libs /opt/ios14/bin/qemu-system-aarch64 --version 2>&1"
        return run(ctx, cmd, timeoutSec = 45)
    }

    /**
     * 在 PRoot 内**启动**真实的 QEMU。立即返回 Process，VM 作为子进程在后台运行。
     */
    fun startQemu(ctx: Context, payload: File): Process {
        // Nothing is waited for or read here; the caller receives the merged output stream unread,
        // serial output goes to run/mainvm_serial.log, and the display is VNC display 0, which is
        // TCP port 5900.
        val cmd = prootCommand(ctx, payload, qemuScript())
        val pb = ProcessBuilder(cmd).redirectErrorStream(true)
        prepareEnv(pb, ctx)
        return pb.start()
    }

    /** 轮询 127.0.0.1:5900 直到可连（VM 画面可用）或超时。 */
    fun waitVnc(timeoutSec: Int = 20): Boolean {
        // With the default 20 s the deadline is 20,000 ms ahead, and a 500 ms sleep between tries
        // allows at most about 40 connection attempts.
        val deadline = System.currentTimeMillis() + timeoutSec * 1000L
        while (System.currentTimeMillis() < deadline) {
            val ok = try {
                // A successful connection is closed at once; any exception, such as connection
                // refused, means not ready yet.
                Socket("127.0.0.1", 5900).use { true }
            } catch (_: Throwable) {
                false
            }
            if (ok) return true
            try { Thread.sleep(500) } catch (_: InterruptedException) { }
        }
        return false
    }

    /** 探测 127.0.0.1:port 是否可连。 */
    fun isPortOpen(port: Int): Boolean = try {
        Socket("127.0.0.1", port).use { true }
    } catch (_: Throwable) {
        false
    }

    /** 强制终止 /proc 中可见的所有 qemu-system-aarch64 进程，返回成功终止的个数。 */
    fun killQemu(): Int {
        var n = 0
        // Only numeric /proc entries are checked, and the name is matched anywhere in cmdline, so
        // processes whose arguments merely contain it, such as the bash -lc script from startQemu,
        // also match.
        File("/proc").listFiles()?.forEach { d ->
            val pid = d.name.toIntOrNull() ?: return@forEach
            val cmd = try { File(d, "cmdline").readText() } catch (_: Throwable) { null } ?: return@forEach
            if (cmd.contains("qemu-system-aarch64")) {
                runCatching {
                    // n counts kill commands that ran without throwing; kill's exit status is not
                    // checked.
                    Runtime.getRuntime().exec(arrayOf("kill", "-9", pid.toString())).waitFor()
                    n++
                }
            }
        }
        return n
    }

    /** 读取串口日志文件中 [from, 文件末尾) 的新增内容；返回（新文本, 新的读取偏移）。 */
    fun readSerialNew(payload: File, from: Long): Pair<String, Long> {
        val f = File(payload, "run/mainvm_serial.log")
        // A missing file, or no bytes past from, returns empty text with the offset unchanged.
        if (!f.isFile) return "" to from
        val len = f.length()
        if (len <= from) return "" to from
        // Any read error also returns empty text and the unchanged offset.
        return runCatching {
            RandomAccessFile(f, "r").use { raf ->
                raf.seek(from)
                // Each call reads at most 131,072 bytes: from 0 on a 300,000-byte log it returns
                // offset 131,072, so catching up takes repeated calls.
                val n = (len - from).coerceAtMost(128 * 1024L).toInt()
                val buf = ByteArray(n)
                raf.readFully(buf)
                String(buf, Charsets.UTF_8) to (from + n)
            }
        }.getOrDefault("" to from)
    }

    /**
     * 构造通过 PRoot 跑命令的参数，PATH/HOME 由 env -i 显式注入。
     */
    private fun prootCommand(ctx: Context, payload: File?, command: String): List<String> {
        val native = nativeDir(ctx)
        val out = mutableListOf<String>()
        // -0 makes the guest see root identity, -r sets the guest root, each -b binds a host path
        // inside it, and --kill-on-exit ends every traced process when PRoot exits.
        out += File(native, "libproot.so").absolutePath
        out += "--kill-on-exit"
        out += "-0"
        out += "-r"
        out += rootfsDir(ctx).absolutePath
        out += "-b"
        out += "/dev"
        out += "-b"
        out += "/proc"
        out += "-b"
        out += "/sys"
        // With a payload, the host directory is bound at /payload and the command starts in
        // /payload/run, matching the absolute paths in qemuScript; without one it starts in /root.
        if (payload != null) {
            out += "-b"
            out += "${payload.absolutePath}:/payload"
            out += "-w"
            out += "/payload/run"
        } else {
            out += "-w"
            out += "/root"
        }
        // env -i drops the inherited environment, so the host variables from prepareEnv reach only
        // PRoot itself, and the guest shell starts with just these four.
        out += listOf(
            "/usr/bin/env", "-i",
            "HOME=/root",
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin",
            "TERM=xterm",
            "LD_LIBRARY_PATH=/opt/ios14/libs",
            "/bin/bash", "-lc", command,
        )
        return out
    }

    private fun prepareEnv(pb: ProcessBuilder, ctx: Context) {
        val native = nativeDir(ctx).absolutePath
        val env = pb.environment()
        // These settings are for the host-side PRoot process: its library path and loader point
        // into the native library directory, and PROOT_TMP_DIR is a writable directory under
        // filesDir.
        env["LD_LIBRARY_PATH"] = native
        env["PROOT_LOADER"] = File(native, "libprootloader.so").absolutePath
        val tmp = File(ctx.filesDir, "proot_tmp")
        tmp.mkdirs()
        env["PROOT_TMP_DIR"] = tmp.absolutePath
    }

    /**
     * QEMU 启动脚本（在 PRoot 的 /bin/bash 内执行）。
     */
    private fun qemuScript(): String = """
cd /payload/run || exit 1
export LD_LIBRARY_PATH=/opt/ios14/libs
exec /opt/ios14/bin/qemu-system-aarch64 \
  -L /opt/ios14/qemu \
  -chardev socket,id=mtouch,path=/payload/run/touch.sock,server=on,wait=off \
  -M t8030,trustcache=/payload/run/038-44135-124.dmg.trustcache,ticket=/payload/run/root_ticket.der,sep-fw=/payload/run/sep-firmware.n104.RELEASE.new.img4,sep-rom=/payload/run/AppleSEPROM-Cebu-B1,kaslr-off=true \
  -kernel /payload/run/kernelcache.research.iphone12b \
  -dtb /payload/run/DeviceTree.n104ap.im4p \
  -append "tlto_us=-1 mtxspin=-1 agm-genuine=1 agm-authentic=1 agm-trusted=1 serial=3 launchd_unsecure_cache=1 wdt=-1 -vm_compressor_wk_sw" \
  -smp 4 -m 4G \
  -serial file:/payload/run/mainvm_serial.log \
  -drive file=sep_nvram,if=pflash,format=raw \
  -drive file=sep_ssc,if=pflash,format=raw \
  -drive file=root.qcow2,format=qcow2,if=none,id=root \
  -device nvme-ns,drive=root,bus=nvme-bus.0,nsid=1,nstype=1,logical_block_size=4096,physical_block_size=4096 \
  -drive file=firmware,format=raw,if=none,id=firmware \
  -device nvme-ns,drive=firmware,bus=nvme-bus.0,nsid=2,nstype=2,logical_block_size=4096,physical_block_size=4096 \
  -drive file=syscfg,format=raw,if=none,id=syscfg \
  -device nvme-ns,drive=syscfg,bus=nvme-bus.0,nsid=3,nstype=3,logical_block_size=4096,physical_block_size=4096 \
  -drive file=ctrl_bits,format=raw,if=none,id=ctrl_bits \
  -device nvme-ns,drive=ctrl_bits,bus=nvme-bus.0,nsid=4,nstype=4,logical_block_size=4096,physical_block_size=4096 \
  -drive file=nvram,if=none,format=raw,id=nvram \
  -device apple-nvram,drive=nvram,bus=nvme-bus.0,nsid=5,nstype=5,id=nvram,logical_block_size=4096,physical_block_size=4096 \
  -drive file=effaceable,format=raw,if=none,id=effaceable \
  -device nvme-ns,drive=effaceable,bus=nvme-bus.0,nsid=6,nstype=6,logical_block_size=4096,physical_block_size=4096 \
  -drive file=panic_log,format=raw,if=none,id=panic_log \
  -device nvme-ns,drive=panic_log,bus=nvme-bus.0,nsid=7,nstype=8,logical_block_size=4096,physical_block_size=4096 \
  -display vnc=127.0.0.1:0 \
  -monitor none
""".trimIndent()
}
