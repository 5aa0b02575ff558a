/*
 * Checks three wire formats. ProotRuntime.readSerialNew tails the serial log from a byte offset.
 * TouchBridge sends a 12-byte packet over a Unix domain socket. VncClient performs an RFB 3.3
 * handshake against a small in-process server. The server helper serves one client on a free port
 * from a daemon thread, scripted step by step, and the VNC cases see results only through the
 * onFrame and onLog callbacks, polled from queues with a 10-second limit.
 */
package com.valvavik.sim

import android.graphics.Bitmap
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.Channels
import java.nio.channels.ServerSocketChannel
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// The wire rules under J5/J6: the serial log's tail offsets, the touch packet, and the RFB handshake.
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    @Test fun serialTailReadsOnlyNewBytesAtMost128KiB() {
        val payload = Files.createTempDirectory("serial").toFile()
        // With no log file, the text is empty and the offset comes back unchanged.
        assertEquals("" to 5L, ProotRuntime.readSerialNew(payload, 5))   // no log yet
        val log = File(payload, "run/mainvm_serial.log").apply { parentFile.mkdirs(); writeText("boot\n") }
        // Reading from 0 returns the whole 5-byte file, and the next offset is 5.
        assertEquals("boot\n" to 5L, ProotRuntime.readSerialNew(payload, 0))
        assertEquals("" to 5L, ProotRuntime.readSerialNew(payload, 5))
        log.appendText("x".repeat(200 * 1024))
        // With 200 KiB new, only 128 KiB is returned, so the next offset is 5 + 131072 = 131077.
        val (chunk, next) = ProotRuntime.readSerialNew(payload, 5)
        assertEquals(5L + 128 * 1024, next)
        assertEquals(128 * 1024, chunk.length)
        // The second call reads the remaining 72 KiB, which brings the offset to 5 + 204800.
        assertEquals(5L + 200 * 1024, ProotRuntime.readSerialNew(payload, next).second)
    }

    @Test fun touchPacketIsTwelveLittleEndianBytesClampedToTheSensor() {
        // A short path under /tmp keeps the socket address within the Unix path length limit, and
        // the pid keeps parallel runs apart.
        val path = File("/tmp/tb-${ProcessHandle.current().pid()}.sock").apply { delete() }
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path.path))
        val bridge = TouchBridge(path.path)
        assertTrue(bridge.connect())
        val peer = DataInputStream(Channels.newInputStream(server.accept()))
        // x of -40 is clamped to 0, and y of 99999 is clamped to SENSOR_HEIGHT - 1.
        bridge.send(3, 2, -40, 99999)
        val got = ByteArray(12).also { peer.readFully(it) }
        val want = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x5053544D).put(3).put(2).putShort(0).putShort((TouchBridge.SENSOR_HEIGHT - 1).toShort()).array()
        assertArrayEquals(want, got)
        peer.close(); server.close(); path.delete()
        // After the peer has closed, this send fails, and the bridge must then report itself as
        // disconnected.
        bridge.send(0, 1, 0, 0)
        assertFalse(bridge.isConnected)   // a failed write is not hidden
    }

    /** A one-client RFB server speaking [version], offering [security], serving a 2x1 frame of [pixels]. */
    private fun rfbServer(version: String, security: Int, pixels: IntArray): Int {
        // Port 0 lets the system choose a free port, which is returned for the client to use.
        val ss = ServerSocket(0)
        thread(isDaemon = true) {
            ss.accept().use { s ->
                val inp = DataInputStream(s.getInputStream()); val out = DataOutputStream(s.getOutputStream())
                out.write(version.toByteArray()); inp.readFully(ByteArray(12))
                out.writeInt(security)                                        // 3.3: the server picks
                // For any type other than None, the server stops after sending it and the socket
                // closes.
                if (security != 1) return@thread
                inp.readByte()                                                 // ClientInit
                // ServerInit: a 2x1 framebuffer, 16 zero bytes of pixel format, and a 1-byte name
                // "t".
                out.writeShort(2); out.writeShort(1); out.write(ByteArray(16)); out.writeInt(1); out.write('t'.code)
                // Consumes the client's 20-byte SetPixelFormat, its 8-byte SetEncodings with one
                // encoding, and its 10-byte update request.
                inp.readFully(ByteArray(20 + 8 + 10))                          // SetPixelFormat, SetEncodings, request
                // FramebufferUpdate with one rectangle, at 0,0 with size 2x1 and Raw encoding 0.
                out.writeByte(0); out.writeByte(0); out.writeShort(1)
                out.writeShort(0); out.writeShort(0); out.writeShort(2); out.writeShort(1); out.writeInt(0)
                for (p in pixels) out.writeInt(Integer.reverseBytes(p))       // little-endian, as the client asked
                // Blocks until the client's next request arrives or the client closes, so the
                // socket stays open while the client reads the frame.
                out.flush(); inp.read()
            }
        }
        return ss.localPort
    }

    @Test fun vncClientSpeaksRfb33AndDrawsRawPixelsAsArgb() {
        val frames = LinkedBlockingQueue<Bitmap>()
        val client = VncClient("127.0.0.1", rfbServer("RFB 003.003\n", 1, intArrayOf(0x112233, 0xAABBCC)), { b, _, _ -> frames.add(b) }, {})
        client.start()
        val frame = frames.poll(10, TimeUnit.SECONDS)!!
        // 0x112233, sent little-endian, must come back as the opaque pixel 0xFF112233.
        assertEquals(0xFF112233.toInt(), frame.getPixel(0, 0))
        assertEquals(0xFFAABBCC.toInt(), frame.getPixel(1, 0))
        client.stop()
    }

    @Test fun vncClientReportsAServerThatWantsAuthentication() {
        val logs = LinkedBlockingQueue<String>()
        VncClient("127.0.0.1", rfbServer("RFB 003.003\n", 2, intArrayOf()), { _, _, _ -> }, { logs.add(it) }).start()
        assertTrue(logs.poll(10, TimeUnit.SECONDS)!!.startsWith("VNC 连接"))
        // Type 2 is not 0, so no reason string is appended to the message.
        assertEquals("VNC 失败: 不支持的安全类型 2", logs.poll(10, TimeUnit.SECONDS))
    }
}
