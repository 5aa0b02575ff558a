/*
 * Streams a user-chosen gzip tar archive into the payload directory by piping its bytes, in 1MB
 * chunks, into the stdin of /system/bin/tar, while a daemon thread collects tar's merged output.
 * The import succeeds only if reading raised no error and ProotRuntime.findPayload then locates a
 * payload; otherwise the captured tar output is logged for diagnosis.
 */
package com.valvavik.sim

import android.content.Context
import android.net.Uri

/**
 * 导入压缩包。
 *
 * 用户选中 .tar.gz 后，本类把它流式解压进应包目录。用系统 /system/bin/tar
 * 从 stdin 解压，压缩包一边读一边解，每次读写 1MB 缓冲。
 */
object PayloadImport {

    /** 流式解压 uri 指向的 tar.gz；log 回调给界面展示进度。返回是否解压出完整应包。 */
    fun importArchive(context: Context, uri: Uri, log: (String) -> Unit): Boolean {
        val dst = ProotRuntime.payloadDir(context)
        dst.mkdirs()

        val needed = 8L * 1024 * 1024 * 1024
        // A reported usable space of 0 falls outside 1 until needed, so it does not block the
        // import.
        if (dst.usableSpace in 1 until needed) {
            log("内部存储空间不足：需要约 8GB，当前可用 ${dst.usableSpace / 1024 / 1024} MB")
            return false
        }

        val total = querySize(context, uri)
        log("开始导入压缩包（${if (total > 0) "${total / 1024 / 1024} MB" else "大小未知"}）…")

        // /system/bin/tar 经 stdin 解压
        val tar = ProcessBuilder(
            "/system/bin/tar", "-xzf", "-", "-C", dst.absolutePath
        ).redirectErrorStream(true).start()

        val tarOut = StringBuilder()
        // Reading tar's output concurrently keeps tar from stalling on a full output pipe while
        // stdin is still being written.
        val drain = Thread {
            runCatching {
                tar.inputStream.bufferedReader().forEachLine { tarOut.append(it).append('\n') }
            }
        }.apply { isDaemon = true; start() }

        var written = 0L
        var failure: String? = null
        runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                tar.outputStream.use { out ->
                    val buf = ByteArray(1 shl 20)
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        written += n
                        // 每跨过 256MB 报告一次进度
                        if (written % (256L shl 20) < n) {
                            // The check is true only on the chunk that crosses a 256MB multiple,
                            // e.g. at written = 268435456 the remainder 0 is below n.
                            log("解压中：${written / 1024 / 1024} MB" +
                                    if (total > 0) " / ${total / 1024 / 1024} MB" else "")
                        }
                    }
                }
            } ?: run { failure = "无法读取所选文件" }
        }.onFailure { failure = it.message }
        // Also closed when the document could not be opened, so tar always sees end of stream.
        runCatching { tar.outputStream.close() }

        // If waiting is interrupted, rc is reported as -1.
        val rc = runCatching { tar.waitFor() }.getOrDefault(-1)
        // The join is capped at 1200 ms, so the logged tar output may be incomplete.
        drain.join(1200)
        log("解压结束（rc=$rc）")
        if (failure != null) log("读取失败：$failure")

        val ok = failure == null && ProotRuntime.findPayload(context) != null
        if (!ok) {
            val output = tarOut.toString()
            if (output.isNotBlank()) log("tar 输出：\n${output.take(1500)}")
            log("校验失败：压缩包内应包含 run/root.qcow2")
        }
        return ok
    }

    /** 查询内容大小；查不到返回 0 */
    private fun querySize(context: Context, uri: Uri): Long = runCatching {
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val idx = c.getColumnIndex(android.provider.OpenableColumns.SIZE)
            // Returns 0 when the provider lacks a size column or returns no rows.
            if (idx >= 0 && c.moveToFirst()) c.getLong(idx) else 0L
        } ?: 0L
    }.getOrDefault(0L)
}
