package com.elnotra.parent

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import kotlin.concurrent.thread

// Device-admin receiver of the child app, the companion app of this parent app.
private const val CHILD_ADMIN_COMPONENT = "com.elnotra.child/.AdminReceiver"

data class AdbTarget(val device: UsbDevice, val iface: UsbInterface)

/** Talks the ADB USB protocol to a child device on the OTG port to run `dpm set-device-owner`. */
class OtgAdbActivator(private val context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    private class Msg(val cmd: Int, val arg0: Int, val arg1: Int, val data: ByteArray)

    fun findAdbTarget(): AdbTarget? {
        for (device in usbManager.deviceList.values) {
            for (i in 0 until device.interfaceCount) {
                val iface = device.getInterface(i)
                if (iface.interfaceClass == 0xFF && iface.interfaceSubclass == 0x42 && iface.interfaceProtocol == 1) {
                    return AdbTarget(device, iface)
                }
            }
        }
        return null
    }

    fun activateOverOtg(onProgress: (String) -> Unit, onDone: (Boolean, String) -> Unit) {
        thread(name = "otg-adb") {
            val target = findAdbTarget()
            var conn: UsbDeviceConnection? = null
            var claimed = false
            val (ok, msg) = try {
                if (target == null) {
                    false to "未检测到开启 USB 调试的孩子设备，请检查 OTG 线连接和「USB 调试」开关"
                } else if (!usbManager.hasPermission(target.device)) {
                    val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
                    usbManager.requestPermission(target.device,
                        PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE))
                    false to "请在弹出的窗口中允许访问该 USB 设备，然后重新点击激活"
                } else {
                    onProgress("正在连接设备...")
                    val c = usbManager.openDevice(target.device) ?: throw IOException("无法打开 USB 设备")
                    conn = c
                    if (!c.claimInterface(target.iface, true)) throw IOException("无法占用 ADB 接口")
                    claimed = true
                    val bulk = (0 until target.iface.endpointCount).map { target.iface.getEndpoint(it) }
                        .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
                    val inEp = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
                        ?: throw IOException("未找到 ADB 输入端点")
                    val outEp = bulk.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT }
                        ?: throw IOException("未找到 ADB 输出端点")
                    val output = runAdb(c, inEp, outEp, onProgress).trim()
                    when {
                        output.contains("Success") -> true to "激活成功，孩子设备已启用深度守护模式"
                        output.isNotEmpty() -> false to output
                        else -> false to "孩子设备未返回结果，激活失败"
                    }
                }
            } catch (e: Exception) {
                false to "激活失败：${e.message ?: e.javaClass.simpleName}"
            } finally {
                conn?.let { c ->
                    if (claimed && target != null) c.releaseInterface(target.iface)
                    c.close()
                }
            }
            onDone(ok, msg)
        }
    }

    private fun runAdb(c: UsbDeviceConnection, inEp: UsbEndpoint, outEp: UsbEndpoint, onProgress: (String) -> Unit): String {
        send(c, outEp, A_CNXN, ADB_VERSION, MAX_DATA, "host::\u0000".toByteArray())
        var msg = read(c, inEp, IO_TIMEOUT_MS)
        if (msg.cmd == A_AUTH && msg.arg0 == AUTH_TOKEN) {
            onProgress("正在进行 USB 调试认证...")
            val keys = loadOrCreateKey()
            val sig = Signature.getInstance("NONEwithRSA").run {
                initSign(keys.private); update(SHA1_DIGEST_INFO + msg.data); sign()
            }
            send(c, outEp, A_AUTH, AUTH_SIGNATURE, 0, sig)
            msg = read(c, inEp, IO_TIMEOUT_MS)
            // Another AUTH means the device does not know this key: offer it so the child device asks its user.
            if (msg.cmd == A_AUTH) {
                onProgress("等待孩子设备上确认 USB 调试授权...")
                send(c, outEp, A_AUTH, AUTH_RSAPUBLICKEY, 0, adbPublicKey(keys.public as RSAPublicKey))
                msg = read(c, inEp, CONFIRM_TIMEOUT_MS)
            }
        }
        if (msg.cmd != A_CNXN) throw IOException("孩子设备未接受 USB 调试连接")

        onProgress("正在执行激活命令...")
        send(c, outEp, A_OPEN, LOCAL_ID, 0, "shell:dpm set-device-owner $CHILD_ADMIN_COMPONENT\u0000".toByteArray())
        val out = ByteArrayOutputStream()
        while (true) {
            val m = read(c, inEp, COMMAND_TIMEOUT_MS)
            if (m.cmd == A_WRTE) {
                out.write(m.data)
                send(c, outEp, A_OKAY, LOCAL_ID, m.arg0)
            } else if (m.cmd == A_CLSE) {
                break
            }
        }
        return out.toString("UTF-8")
    }

    private fun send(c: UsbDeviceConnection, ep: UsbEndpoint, cmd: Int, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val header = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(cmd).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xFF }).putInt(cmd xor -1)
        transfer(c, ep, header.array(), IO_TIMEOUT_MS)
        if (data.isNotEmpty()) transfer(c, ep, data, IO_TIMEOUT_MS)
    }

    private fun read(c: UsbDeviceConnection, ep: UsbEndpoint, timeoutMs: Int): Msg {
        val header = ByteArray(24)
        transfer(c, ep, header, timeoutMs)
        val b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
        val cmd = b.int; val arg0 = b.int; val arg1 = b.int; val len = b.int
        b.int // checksum, not checked
        if (b.int != cmd xor -1 || len !in 0..(1 shl 20)) throw IOException("ADB 数据格式错误")
        val data = ByteArray(len)
        if (len > 0) transfer(c, ep, data, IO_TIMEOUT_MS)
        return Msg(cmd, arg0, arg1, data)
    }

    private fun transfer(c: UsbDeviceConnection, ep: UsbEndpoint, buf: ByteArray, timeoutMs: Int) {
        if (c.bulkTransfer(ep, buf, buf.size, timeoutMs) != buf.size) throw IOException("USB 传输失败或超时")
    }

    // filesDir/adbkey holds the PKCS#8 private key, filesDir/adbkey.pub the X.509 public key.
    private fun loadOrCreateKey(): KeyPair {
        val priv = File(context.filesDir, "adbkey")
        val pub = File(context.filesDir, "adbkey.pub")
        if (priv.exists() && pub.exists()) {
            val kf = KeyFactory.getInstance("RSA")
            return KeyPair(kf.generatePublic(X509EncodedKeySpec(pub.readBytes())),
                kf.generatePrivate(PKCS8EncodedKeySpec(priv.readBytes())))
        }
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        priv.writeBytes(keys.private.encoded)
        pub.writeBytes(keys.public.encoded)
        return keys
    }

    // Android's RSAPublicKey struct: word count, n0inv = -1/n mod 2^32, n, rr = 2^4096 mod n, exponent.
    private fun adbPublicKey(key: RSAPublicKey): ByteArray {
        val n = key.modulus
        val r32 = BigInteger.ONE.shiftLeft(32)
        val b = ByteBuffer.allocate(524).order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(KEY_WORDS).putInt(r32.subtract(n.mod(r32).modInverse(r32)).toInt())
        b.put(littleEndian(n)).put(littleEndian(BigInteger.ONE.shiftLeft(4096).mod(n)))
        b.putInt(key.publicExponent.toInt())
        return (Base64.encodeToString(b.array(), Base64.NO_WRAP) + " elnotra@parent\u0000").toByteArray()
    }

    private fun littleEndian(v: BigInteger): ByteArray {
        val be = v.toByteArray()
        return ByteArray(KEY_WORDS * 4) { i -> if (i < be.size) be[be.size - 1 - i] else 0 }
    }

    private companion object {
        const val ACTION_USB_PERMISSION = "com.elnotra.parent.USB_PERMISSION"
        const val A_CNXN = 0x4e584e43
        const val A_AUTH = 0x48545541
        const val A_OPEN = 0x4e45504f
        const val A_OKAY = 0x59414b4f
        const val A_CLSE = 0x45534c43
        const val A_WRTE = 0x45545257
        const val AUTH_TOKEN = 1
        const val AUTH_SIGNATURE = 2
        const val AUTH_RSAPUBLICKEY = 3
        const val ADB_VERSION = 0x01000000
        const val MAX_DATA = 4096
        const val LOCAL_ID = 1
        const val KEY_WORDS = 64
        const val IO_TIMEOUT_MS = 5_000
        const val COMMAND_TIMEOUT_MS = 30_000
        const val CONFIRM_TIMEOUT_MS = 120_000
        val SHA1_DIGEST_INFO = byteArrayOf(0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02,
            0x1a, 0x05, 0x00, 0x04, 0x14)
    }
}
