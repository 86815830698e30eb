/*
 * Plays the child device against OtgAdbActivator over a shadowed USB connection and checks the
 * ADB-style exchange it performs. The exchange runs in order: connect, token authentication, an
 * optional public key, then one shell command that makes the child app device owner. The activator
 * runs on its own thread, and ChildDeviceConnection passes its traffic to the test through queues.
 * exchange() scripts the device's replies in order. Results arrive through the progress list and
 * the completion queue that start() returns.
 */
package com.elnotra.parent

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Base64
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.security.KeyFactory
import java.security.interfaces.RSAPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import javax.crypto.Cipher
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * Command codes compared with the first int of each message header.
 */
private const val CNXN = 0x4e584e43; private const val AUTH = 0x48545541; private const val OPEN = 0x4e45504f
private const val OKAY = 0x59414b4f; private const val CLSE = 0x45534c43; private const val WRTE = 0x45545257

/** Stand-in for the child device: Robolectric's bulkTransfer only writes, so whole transfers go through queues. */
@Implements(UsbDeviceConnection::class)
class ChildDeviceConnection : ShadowUsbDeviceConnection() {
    val toHost = LinkedBlockingQueue<ByteArray>()
    val fromHost = LinkedBlockingQueue<ByteArray>()

    /**
     * Records each connection the activator claims, which is how the test gets hold of the
     * instance carrying the traffic.
     */
    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean) =
        super.claimInterface(intf, force).also { claimed.put(this) }

    @Implementation
    override fun bulkTransfer(ep: UsbEndpoint, buf: ByteArray, length: Int, timeout: Int): Int {
        // OUT transfers are copied and reported as fully written. IN transfers hand over the next
        // queued array, or return -1 after the timeout. Each queued array is one read, so a header
        // and its payload arrive as separate reads.
        if (ep.direction == UsbConstants.USB_DIR_OUT) return length.also { fromHost.put(buf.copyOf(length)) }
        val t = toHost.poll(timeout.toLong(), MILLISECONDS) ?: return -1
        return t.copyInto(buf).let { t.size }
    }

    class Got(val cmd: Int, val arg0: Int, val data: ByteArray)

    /**
     * Reads one 24-byte little-endian header (command, arg0, an unused arg1, payload length,
     * checksum, magic), then the payload as its own transfer. The checksum is the sum of the
     * unsigned payload bytes, so bytes 0xFF and 0x01 give 256. The magic must be the command with
     * all bits inverted. A transfer missing for 10 seconds fails with a null error.
     */
    fun next(): Got {
        val h = ByteBuffer.wrap(fromHost.poll(10, SECONDS)!!).order(LITTLE_ENDIAN)
        val cmd = h.int; val arg0 = h.int; h.int; val len = h.int
        val data = if (len > 0) fromHost.poll(10, SECONDS)!! else ByteArray(0)
        assertEquals(data.sumOf { it.toInt() and 0xFF }, h.int)
        assertEquals(cmd.inv(), h.int)
        return Got(cmd, arg0, data)
    }

    /**
     * Sends a header in the same layout and, only when there is data, the payload as a second
     * transfer.
     */
    fun answer(cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        toHost.put(ByteBuffer.allocate(24).order(LITTLE_ENDIAN).putInt(cmd).putInt(arg0).putInt(arg1)
            .putInt(data.size).putInt(data.sumOf { it.toInt() and 0xFF }).putInt(cmd.inv()).array())
        if (data.isNotEmpty()) toHost.put(data)
    }

    /**
     * Shared across instances and tests; exchange() clears it before each start.
     */
    companion object { val claimed = LinkedBlockingQueue<ChildDeviceConnection>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ChildDeviceConnection::class])
class OtgAdbActivatorTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Filled by callbacks on the activator's thread and read on the test thread.
     */
    private val progress = CopyOnWriteArrayList<String>()

    /**
     * Starts activation and returns a queue that receives the single result pair.
     */
    private fun start() = LinkedBlockingQueue<Pair<Boolean, String>>().also { done ->
        OtgAdbActivator(ctx).activateOverOtg({ progress += it }, { ok, msg -> done.put(ok to msg) })
    }

    private fun plugChild() {
        // One interface with a bulk IN endpoint at 0x81 and a bulk OUT endpoint at 0x01; the high
        // address bit marks IN.
        val iface = UsbInterface(0, 0, "ADB Interface", 0xFF, 0x42, 1).apply {
            setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        }
        val config = UsbConfiguration(1, "adb", 0, 0).apply { setInterfaces(arrayOf(iface)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x18d1, 0x4ee7, 0, 0, 0, "Google", "Pixel",
            "1.0", arrayOf(config), null, false, false, false, false, false).build(IUsbSerialReader.Default())
        // The second argument grants permission, so no permission prompt is involved.
        shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    }

    /**
     * Reads 256 bytes stored least significant first and turns them into an unsigned number, e.g.
     * a first byte 0x01 with the rest zero gives 1.
     */
    private fun le(b: ByteBuffer) = BigInteger(1, ByteArray(256).also { b.get(it) }.reversedArray())

    /** Runs the device side of the exchange on this thread while the activator runs on its own. */
    private fun exchange(refuseSignature: Boolean, shellOutput: String): Pair<Boolean, String> {
        plugChild()
        ChildDeviceConnection.claimed.clear()
        val done = start()
        with(ChildDeviceConnection.claimed.poll(10, SECONDS)!!) {
            // The host must open with CNXN and the banner "host::" plus NUL.
            assertEquals("host::\u0000", String(next().also { assertEquals(CNXN, it.cmd) }.data))
            val token = ByteArray(20) { (it * 7).toByte() }
            // Sends a 20-byte token (0, 7, 14, ...) as an AUTH challenge.
            answer(AUTH, 1, 0, token)
            val sig = next()
            assertEquals(AUTH to 2, sig.cmd to sig.arg0)
            val pub = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(File(ctx.filesDir, "adbkey.pub").readBytes())) as RSAPublicKey
            // Decrypting with the public key from adbkey.pub undoes the private-key signature; the
            // block must hold a fixed 15-byte prefix followed by the token itself.
            val padded = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, pub) }.doFinal(sig.data)
            assertEquals("3021300906052b0e03021a05000414", padded.copyOf(15).joinToString("") { "%02x".format(it) })
            assertArrayEquals(token, padded.copyOfRange(15, padded.size))
            // A second challenge rejects the signature, which makes the host send its public key
            // as AUTH type 3.
            if (refuseSignature) {
                answer(AUTH, 1, 0, token)
                val key = next()
                assertEquals(AUTH to 3, key.cmd to key.arg0)
                assertTrue(String(key.data).endsWith("\u0000"))
                val b = ByteBuffer.wrap(Base64.decode(String(key.data).substringBefore(' '), 0)).order(LITTLE_ENDIAN)
                // 524 bytes is 4 + 4 + 256 + 256 + 4: the word count 64 (64 × 4 bytes = 256),
                // n0inv, the modulus, a second 256-byte value and the exponent.
                assertEquals(524 to 64, b.capacity() to b.int)
                val n0inv = b.int
                assertEquals(pub.modulus, le(b))
                // Int multiplication wraps modulo 2^32, so n0inv must be the negated inverse of
                // the modulus modulo 2^32.
                assertEquals(-1, n0inv * pub.modulus.toInt())
                // The second value is 2^4096, the square of 2^2048, reduced modulo the modulus.
                assertEquals(BigInteger.ONE.shiftLeft(4096).mod(pub.modulus), le(b))
                assertEquals(65537, b.int)
            }
            // The device accepts and sends its own CNXN; only then does the host open the shell
            // stream.
            answer(CNXN, 0x01000000, 4096, "device::\u0000".toByteArray())
            val open = next()
            assertEquals(OPEN, open.cmd)
            assertEquals("shell:dpm set-device-owner com.elnotra.child/.AdminReceiver\u0000", String(open.data))
            // Local stream id 9 is paired with the host's id from OPEN in OKAY, WRTE and CLSE.
            answer(OKAY, 9, open.arg0)
            answer(WRTE, 9, open.arg0, shellOutput.toByteArray())
            // The host must acknowledge the written output before the stream is closed.
            assertEquals(OKAY to open.arg0, next().let { it.cmd to it.arg0 })
            answer(CLSE, 9, open.arg0)
        }
        return done.poll(10, SECONDS)!!
    }

    @Test
    fun noDeviceReportsNotFound() {
        // No device is plugged in for this test, so activation ends with a not-found message.
        val (ok, msg) = start().poll(10, SECONDS)!!
        assertFalse(ok)
        assertTrue(msg, msg.startsWith("未检测到"))
    }

    @Test
    fun signedTokenThenDpmSuccess() {
        val (ok, _) = exchange(false, "Success: Device owner set to package com.elnotra.child\nActive admin set.\n")
        assertTrue(ok)
        // With the signature accepted, no message about waiting for authorization appears.
        assertEquals(listOf("正在连接设备...", "正在进行 USB 调试认证...", "正在执行激活命令..."), progress)
    }

    @Test
    fun refusedSignatureSendsPublicKeyAndReportsDeviceError() {
        val err = "java.lang.IllegalStateException: Not allowed to set the device owner because there are already some accounts on the device"
        // The device's error line comes back as the failure message without its trailing newline.
        assertEquals(false to err, exchange(true, "$err\n"))
        assertTrue(progress.contains("等待孩子设备上确认 USB 调试授权..."))
    }
}
