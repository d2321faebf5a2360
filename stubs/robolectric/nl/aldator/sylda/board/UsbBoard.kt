/*
 * Stand-in for the ESP32 board on USB (a device), played under Robolectric. ShadowUsbManager lists
 * it with a CDC data interface (bulk IN and OUT endpoints); ShadowBoardConnection, a shadow of
 * UsbDeviceConnection, carries the bytes between the app and it, which Robolectric's own shadow
 * cannot. Its ROM bootloader answers the SLIP-framed commands (sync, read register, flash
 * begin/data/end, deflated or not) and keeps what is written at each address. DTR/RTS reset it:
 * into the bootloader with IO0 low, else into its firmware, which detaches it and attaches it
 * again a second later. The firmware answers key exchange ("KEY [app key]") and overwrite
 * ("SETKEY key") with its own UUID and key.
 */
package nl.aldator.sylda.board

import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.zip.Inflater
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

class UsbBoard(var uuid: String, var keyHex: String?, cdcData: Boolean = true) {
    companion object {
        var attached: UsbBoard? = null

        fun randomKey(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    }

    val flash = mutableMapOf<Int, ByteArray>()
    val device: UsbDevice = Shadow.newInstanceOf(UsbDevice::class.java).also {
        ReflectionHelpers.setField(it, "mName", "/dev/bus/usb/001/002")
        ReflectionHelpers.setField(it, "mVendorId", 0x303A)
        ReflectionHelpers.setField(it, "mProductId", 0x1001)
        val dataInterface = UsbInterface(0, 0, null, if (cdcData) 0x0A else 0x02, 0, 0)
        dataInterface.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)))
        ReflectionHelpers.setField(it, "mInterfaces", arrayOf(dataInterface))
    }
    private val app = RuntimeEnvironment.getApplication()
    private val toApp = ArrayDeque<Byte>()
    private val received = ByteArrayOutputStream()
    private var escaped = false
    private var inBootloader = false
    private var enabled = true
    private var region: ByteArray? = null
    private var regionPos = 0
    private var inflater: Inflater? = null

    fun attach() {
        attached = this
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
    }

    @Synchronized
    fun read(buffer: ByteArray, length: Int): Int {
        var n = 0
        while (n < length && toApp.isNotEmpty()) buffer[n++] = toApp.removeFirst()
        return n
    }

    @Synchronized
    fun write(buffer: ByteArray, length: Int): Int {
        for (i in 0 until length) {
            val b = buffer[i].toInt() and 0xFF
            when {
                !inBootloader -> if (b == '\n'.code) firmwareLine(received.toString().also { received.reset() }) else received.write(b)
                b == 0xC0 -> if (received.size() > 0) bootloaderCommand(received.toByteArray().also { received.reset() })
                escaped -> {
                    received.write(if (b == 0xDC) 0xC0 else 0xDB)
                    escaped = false
                }
                b == 0xDB -> escaped = true
                else -> received.write(b)
            }
        }
        return length
    }

    /**
     * The classic auto-reset circuit: EN is low while RTS is set without DTR, IO0 while DTR is set
     * without RTS. The chip boots when EN rises.
     */
    @Synchronized
    fun controlLines(dtr: Boolean, rts: Boolean) {
        val en = !(rts && !dtr)
        if (en && !enabled) {
            inBootloader = dtr && !rts
            received.reset()
            toApp.clear()
            if (!inBootloader) {
                attached = null
                shadowOf(app.getSystemService(UsbManager::class.java)).removeUsbDevice(device)
                Handler(Looper.getMainLooper()).postDelayed({
                    attach()
                    app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
                }, 1000)
            }
        }
        enabled = en
    }

    private fun firmwareLine(line: String) {
        val words = line.trim().split(" ")
        val own = keyHex
        val answer = when {
            words[0] == "KEY" && own == null -> "OK $uuid ${(words.getOrNull(1) ?: randomKey()).also { keyHex = it }}"
            words[0] == "KEY" && (words.size == 1 || words[1].equals(own, ignoreCase = true)) -> "OK $uuid $own"
            words[0] == "KEY" -> "CONFLICT $uuid $own"
            words[0] == "SETKEY" && words.size == 2 -> "OK $uuid ${words[1].also { keyHex = it }}"
            else -> "ERR onbekend commando"
        }
        answer.toByteArray().forEach { toApp.addLast(it) }
        toApp.addLast('\n'.code.toByte())
    }

    /**
     * [direction, op, size (2), checksum (4), data]; answers [1, op, 2, 0, value (4), status, error].
     */
    private fun bootloaderCommand(packet: ByteArray) {
        val op = packet[1].toInt()
        val header = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN)
        val data = ByteBuffer.wrap(packet.copyOfRange(8, 8 + (header.getShort(2).toInt() and 0xFFFF))).order(ByteOrder.LITTLE_ENDIAN)
        var value = 0
        val ok = when (op) {
            0x08 -> data.limit() == 36
            0x0A -> {
                // The chip-detect magic register of an ESP32-S3.
                if (data.getInt(0) == 0x40001000) value = 0x9
                true
            }
            0x02, 0x10 -> {
                region = ByteArray(data.getInt(0)).also { flash[data.getInt(12)] = it }
                regionPos = 0
                inflater = if (op == 0x10) Inflater() else null
                true
            }
            0x03, 0x11 -> {
                val block = data.array().copyOfRange(16, data.limit())
                block.fold(0xEF) { sum, b -> sum xor (b.toInt() and 0xFF) } == header.getInt(4) && store(block)
            }
            0x04, 0x12 -> true
            else -> false
        }
        val answer = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN).put(1).put(op.toByte()).putShort(2)
            .putInt(value).put(if (ok) 0 else 1).put(if (ok) 0 else 0x05).array()
        toApp.addLast(0xC0.toByte())
        for (b in answer) {
            when (b.toInt() and 0xFF) {
                0xC0 -> toApp.addAll(listOf(0xDB.toByte(), 0xDC.toByte()))
                0xDB -> toApp.addAll(listOf(0xDB.toByte(), 0xDD.toByte()))
                else -> toApp.addLast(b)
            }
        }
        toApp.addLast(0xC0.toByte())
    }

    /**
     * Plain blocks are cut at the image's end (their 0xFF padding is dropped); deflated ones are
     * inflated into it.
     */
    private fun store(block: ByteArray): Boolean {
        val target = region ?: return false
        val inflating = inflater
        if (inflating == null) {
            val n = minOf(block.size, target.size - regionPos)
            block.copyInto(target, regionPos, 0, n)
            regionPos += n
        } else {
            inflating.setInput(block)
            while (regionPos < target.size && !inflating.needsInput() && !inflating.finished()) {
                regionPos += inflating.inflate(target, regionPos, target.size - regionPos)
            }
        }
        return true
    }
}

/**
 * Carries UsbDeviceConnection's transfers to and from the attached board stand-in.
 */
@Implements(UsbDeviceConnection::class)
class ShadowBoardConnection {
    @Implementation
    protected fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = UsbBoard.attached != null

    @Implementation
    protected fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val board = UsbBoard.attached ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_IN) board.read(buffer, length) else board.write(buffer, length)
    }

    @Implementation
    protected fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int
    ): Int {
        if (request == 0x22) UsbBoard.attached?.controlLines(dtr = value and 1 != 0, rts = value and 2 != 0)
        return 0
    }
}
