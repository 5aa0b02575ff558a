/*
 * Runs an RFB client session on one daemon thread. start spawns the thread, and stop closes the
 * shared socket so that the blocking reads fail and the session ends. The session negotiates the
 * protocol version and the None security type, asks for 32-bit little-endian true colour with Raw
 * encoding only, then loops: it reads server messages, paints each update's rectangles into one
 * reused bitmap the size of the server framebuffer, hands that bitmap to onFrame and requests the
 * next incremental update. Progress, errors and disconnects are reported only through onLog.
 */
package com.valvavik.sim

import android.graphics.Bitmap
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket

/**
 * 内置 VNC（RFB 3.3~3.8）客户端：无认证，共享会话，32 位真彩（直接对应 ARGB_8888），Raw 编码。
 * 每次更新的矩形画进一张与服务器同尺寸的 Bitmap，更新结束后回调 onFrame(bitmap, w, h)。
 */
class VncClient(
    private val host: String,
    private val port: Int,
    private val onFrame: (Bitmap, Int, Int) -> Unit,
    private val onLog: (String) -> Unit,
) {
    /**
     * Volatile because stop and the catch block read it while the worker thread assigns it.
     */
    @Volatile private var socket: Socket? = null
    private var thread: Thread? = null

    fun start() {
        thread = Thread({ session() }, "vnc-client").apply { isDaemon = true; start() }
    }

    fun stop() {
        // Closing the socket is what wakes the session thread, because a blocking socket read does
        // not react to interrupt alone.
        try { socket?.close() } catch (_: Throwable) {}
        thread?.interrupt()
        thread = null
    }

    private fun session() {
        onLog("VNC 连接 $host:$port …")
        try {
            val s = Socket(host, port).also { socket = it }
            val inp = DataInputStream(s.getInputStream().buffered())
            val out = DataOutputStream(s.getOutputStream().buffered())
            // 版本协商：回应服务器版本与 3.8 中较低者（3.3 / 3.7 / 3.8）
            val server = String(ByteArray(12).also { inp.readFully(it) }, Charsets.US_ASCII)
            if (!server.startsWith("RFB ")) throw IllegalStateException("不是 RFB 服务器")
            // Characters 8 to 10 of a greeting such as "RFB 003.008\n" hold the minor version, so
            // "008" gives 8. A minor that is not a number falls back to 3.
            val minor = server.substring(8, 11).toIntOrNull() ?: 3
            // A minor of 8 or above answers 8, exactly 7 answers 7, and anything else, for example
            // 5, answers 3.
            val use = if (minor >= 8) 8 else if (minor == 7) 7 else 3
            out.write("RFB 003.00$use\n".toByteArray(Charsets.US_ASCII)); out.flush()
            // 安全类型：只接受 None(1)
            if (use == 3) {
                // Under 3.3 the server chooses the type itself as a 4-byte int. Type 0 means
                // refusal and is followed by a length-prefixed reason.
                val type = inp.readInt()
                if (type != 1) throw IllegalStateException("不支持的安全类型 $type${if (type == 0) "：" + reason(inp) else ""}")
            } else {
                // From 3.7 on, the server sends a count byte and then that many type bytes. A
                // count of 0 means refusal, followed by a reason.
                val types = ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) }
                if (types.isEmpty()) throw IllegalStateException("服务器拒绝：" + reason(inp))
                if (!types.contains(1.toByte())) throw IllegalStateException("服务器要求认证 ${types.toList()}")
                out.writeByte(1); out.flush()
                // Only 3.8 sends a SecurityResult after None. Under 3.7 the client goes straight
                // on to ClientInit.
                if (use == 8 && inp.readInt() != 0) throw IllegalStateException("安全握手失败：" + reason(inp))
            }
            // ClientInit（共享）→ ServerInit
            out.writeByte(1); out.flush()
            val w = inp.readUnsignedShort()
            val h = inp.readUnsignedShort()
            // Skips the server's 16-byte native pixel format, which the SetPixelFormat below
            // replaces.
            inp.readFully(ByteArray(16))
            val name = String(ByteArray(inp.readInt()).also { inp.readFully(it) })
            onLog("VNC 已连接：$name ${w}x$h")
            // SetPixelFormat：32bpp，深度 24，小端，真彩，R<<16 G<<8 B，读出的 int 即 0x00RRGGBB
            out.writeByte(0); out.write(ByteArray(3))
            // The bytes are bpp 32, depth 24, big-endian flag 0, true colour 1, red, green and
            // blue maximum 255 each as 16-bit values, shifts 16, 8 and 0, then 3 padding bytes.
            // Each pixel therefore arrives as blue, green, red and a padding byte.
            out.write(byteArrayOf(32, 24, 0, 1, 0, 255.toByte(), 0, 255.toByte(), 0, 255.toByte(), 16, 8, 0, 0, 0, 0))
            // SetEncodings：仅 Raw(0)
            out.writeByte(2); out.writeByte(0); out.writeShort(1); out.writeInt(0)
            // The first request is non-incremental, so the server sends the whole screen.
            requestUpdate(out, false, w, h)
            // Created only after ServerInit supplies w and h. onFrame receives this same object
            // every time, and later updates draw over it.
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            while (true) {
                when (val type = inp.readUnsignedByte()) {
                    0 -> { // FramebufferUpdate
                        // Padding byte of the FramebufferUpdate header.
                        inp.readByte()
                        repeat(inp.readUnsignedShort()) {
                            val rx = inp.readUnsignedShort(); val ry = inp.readUnsignedShort()
                            val rw = inp.readUnsignedShort(); val rh = inp.readUnsignedShort()
                            val enc = inp.readInt()
                            if (enc != 0) throw IllegalStateException("不支持的编码 $enc")
                            // Four bytes per pixel, so a 2x1 rectangle reads 8 bytes.
                            val raw = ByteArray(rw * rh * 4).also { inp.readFully(it) }
                            val px = IntArray(rw * rh) { i ->
                                val o = i * 4
                                // Blue is taken from byte 0, green from byte 1 and red from byte
                                // 2, and alpha is forced opaque. For example, the bytes 33 22 11
                                // 00 become 0xFF112233.
                                0xFF shl 24 or ((raw[o + 2].toInt() and 0xFF) shl 16) or
                                    ((raw[o + 1].toInt() and 0xFF) shl 8) or (raw[o].toInt() and 0xFF)
                            }
                            // A rectangle with zero width or height carries no pixel bytes, so
                            // nothing is drawn for it.
                            if (rw > 0 && rh > 0) bitmap.setPixels(px, 0, rw, rx, ry, rw, rh)
                        }
                        onFrame(bitmap, w, h)
                        // Each handled update is followed by an incremental request, which keeps
                        // frames coming while the server sends only changed areas.
                        requestUpdate(out, true, w, h)
                    }
                    // SetColourMapEntries: a padding byte, the first colour, then a count of
                    // 6-byte entries. The entries are skipped because true colour is in use.
                    1 -> { inp.readByte(); inp.readUnsignedShort(); inp.readFully(ByteArray(inp.readUnsignedShort() * 6)) }
                    // Bell has no payload.
                    2 -> {}
                    // ServerCutText: 3 padding bytes, a length, then text that is read and
                    // discarded.
                    3 -> { inp.readFully(ByteArray(3)); inp.readFully(ByteArray(inp.readInt())) }
                    else -> throw IllegalStateException("未知消息类型 $type")
                }
            }
        } catch (t: Throwable) {
            // A socket that stop has already closed, or an end of stream, is logged as a
            // disconnect. Any other error is logged with its message.
            onLog(if (socket?.isClosed == true || t is java.io.EOFException) "VNC 已断开" else "VNC 失败: ${t.message}")
        } finally {
            try { socket?.close() } catch (_: Throwable) {}
        }
    }

    /**
     * Reads a 4-byte length and that many bytes. Any read error gives an empty string, so the
     * caller's exception message is still built.
     */
    private fun reason(inp: DataInputStream): String =
        runCatching { String(ByteArray(inp.readInt()).also { inp.readFully(it) }) }.getOrDefault("")

    /**
     * FramebufferUpdateRequest: type 3, the incremental flag, then x = 0, y = 0, w and h as 16-bit
     * values, covering the full screen.
     */
    private fun requestUpdate(out: DataOutputStream, incremental: Boolean, w: Int, h: Int) {
        out.writeByte(3); out.writeByte(if (incremental) 1 else 0)
        out.writeShort(0); out.writeShort(0); out.writeShort(w); out.writeShort(h)
        out.flush()
    }
}
