package com.valvavik.sim

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 触控事件的本地套接字客户端。
 *
 * 连接文件系统命名空间下的 socketPath。协议：每条 12 字节小端包
 *   uint32 magic(0x5053544D)
 *   uint8  contact   uint8 phase
 *   int16  x  int16 y
 */
class TouchBridge(private val socketPath: String) {

    private var socket: LocalSocket? = null
    private var output: OutputStream? = null
    /**
     * One buffer is reused for every packet, so send calls must not overlap.
     */
    private val packet = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)

    fun connect(): Boolean = LocalSocket().let { s ->
        try {
            s.connect(LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM))
            socket = s
            output = s.outputStream
            true
        } catch (_: Throwable) {
            try { s.close() } catch (_: Throwable) {}
            false
        }
    }

    /**
     * A failed write closes the bridge, which clears this.
     */
    val isConnected: Boolean get() = output != null

    /**
     * @param contact 手指 id
     * @param phase   触控阶段
     * @param x       传感器坐标 x，截断到 0..SENSOR_WIDTH-1
     * @param y       传感器坐标 y，截断到 0..SENSOR_HEIGHT-1
     */
    fun send(contact: Int, phase: Int, x: Int, y: Int) {
        val out = output ?: return
        // Clamping keeps both values within int16; the largest, 13976, is below 32767.
        val ax = x.coerceIn(0, SENSOR_WIDTH - 1)
        val ay = y.coerceIn(0, SENSOR_HEIGHT - 1)
        packet.clear()
        packet.putInt(0x5053544D)
        // Only the low 8 bits of contact and phase are sent.
        packet.put(contact.toByte())
        packet.put(phase.toByte())
        packet.putShort(ax.toShort())
        packet.putShort(ay.toShort())
        try {
            // A 4-byte magic, two 1-byte fields and two 2-byte coordinates make 12 bytes.
            out.write(packet.array(), 0, 12)
            out.flush()
        } catch (_: Throwable) {
            // 写失败时关闭通道
            close()
        }
    }

    fun close() {
        try { output?.close() } catch (_: Throwable) {}
        try { socket?.close() } catch (_: Throwable) {}
        output = null
        socket = null
    }

    companion object {
        // 传感器坐标范围
        const val SENSOR_WIDTH = 6458
        const val SENSOR_HEIGHT = 13977
    }
}
