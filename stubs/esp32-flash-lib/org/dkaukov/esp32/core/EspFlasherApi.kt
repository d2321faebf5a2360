/*
 * Stand-in for esp32-flash-lib (not served on Maven Central), with the members that EspFlasher
 * calls. It speaks the ESP serial ROM bootloader's SLIP-framed commands over a SerialTransport:
 * reset into the bootloader by the DTR/RTS lines, sync, chip detection by the magic register,
 * flash begin/data/end (deflated where compression is on) and a hard reset. It keeps the ROM
 * loader instead of uploading a flasher stub, so loadStub() goes on with the same loader.
 */
package org.dkaukov.esp32.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.DeflaterOutputStream
import org.dkaukov.esp32.io.SerialTransport

class EspFlasherApi private constructor(private val transport: SerialTransport) {

    interface ProgressCallback {
        fun onProgress(percent: Float)
        fun onInfo(message: String)
    }

    enum class ChipId(val readableName: String, val magic: Int) {
        ESP32("ESP32", 0x00F01D83),
        ESP32_S2("ESP32-S2", 0x000007C6),
        ESP32_S3("ESP32-S3", 0x00000009),
        ESP32_C3("ESP32-C3", 0x1B31506F)
    }

    companion object {
        private const val CMD_FLASH_BEGIN = 0x02
        private const val CMD_FLASH_DATA = 0x03
        private const val CMD_FLASH_END = 0x04
        private const val CMD_SYNC = 0x08
        private const val CMD_READ_REG = 0x0A
        private const val CMD_FLASH_DEFL_BEGIN = 0x10
        private const val CMD_FLASH_DEFL_DATA = 0x11
        private const val CMD_FLASH_DEFL_END = 0x12
        private const val CHIP_DETECT_MAGIC_REG = 0x40001000
        private const val BLOCK_SIZE = 0x400
        private const val MAX_IDLE_READS = 3

        /**
         * Resets the chip into its bootloader and syncs with it.
         */
        fun connect(transport: SerialTransport): EspFlasherApi {
            transport.setControlLines(dtr = false, rts = true)
            Thread.sleep(100)
            transport.setControlLines(dtr = true, rts = false)
            Thread.sleep(50)
            transport.setControlLines(dtr = false, rts = false)
            val api = EspFlasherApi(transport)
            api.command(CMD_SYNC, byteArrayOf(0x07, 0x07, 0x12, 0x20) + ByteArray(32) { 0x55 })
            return api
        }

        private fun le(vararg words: Int): ByteArray {
            val buffer = ByteBuffer.allocate(4 * words.size).order(ByteOrder.LITTLE_ENDIAN)
            words.forEach { buffer.putInt(it) }
            return buffer.array()
        }

        private fun checksum(data: ByteArray): Int = data.fold(0xEF) { sum, b -> sum xor (b.toInt() and 0xFF) }
    }

    lateinit var chipId: ChipId
        private set
    private var callback: ProgressCallback? = null
    private var compress = false
    private val buffer = ByteArray(transport.readBufferSize())
    private val pending = ArrayDeque<Byte>()

    fun withCallBack(callback: ProgressCallback): EspFlasherApi {
        this.callback = callback
        return this
    }

    fun chipDetect(): EspFlasherApi {
        val magic = command(CMD_READ_REG, le(CHIP_DETECT_MAGIC_REG))
        chipId = ChipId.entries.firstOrNull { it.magic == magic }
            ?: throw IOException("Unknown chip (magic 0x%08x)".format(magic))
        callback?.onInfo("Chip: ${chipId.readableName}")
        return this
    }

    fun loadStub(): EspFlasherApi = this

    fun withCompression(compress: Boolean): EspFlasherApi {
        this.compress = compress
        return this
    }

    /**
     * Writes [data] at [address] in blocks of [BLOCK_SIZE]; plain blocks are padded with 0xFF.
     * The loader stays in control afterwards.
     */
    fun writeFlash(address: Int, data: ByteArray) {
        val payload = if (compress) {
            ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(data) } }.toByteArray()
        } else {
            data
        }
        val blocks = (payload.size + BLOCK_SIZE - 1) / BLOCK_SIZE
        command(if (compress) CMD_FLASH_DEFL_BEGIN else CMD_FLASH_BEGIN, le(data.size, blocks, BLOCK_SIZE, address))
        for (i in 0 until blocks) {
            val end = minOf(payload.size, (i + 1) * BLOCK_SIZE)
            val block = if (compress) {
                payload.copyOfRange(i * BLOCK_SIZE, end)
            } else {
                ByteArray(BLOCK_SIZE) { 0xFF.toByte() }.also { payload.copyInto(it, 0, i * BLOCK_SIZE, end) }
            }
            command(if (compress) CMD_FLASH_DEFL_DATA else CMD_FLASH_DATA, le(block.size, i, 0, 0) + block, checksum(block))
            callback?.onProgress(100f * (i + 1) / blocks)
        }
        command(if (compress) CMD_FLASH_DEFL_END else CMD_FLASH_END, le(1))
    }

    /**
     * Hard reset: EN pulsed low with IO0 high, so the chip boots its firmware.
     */
    fun reset() {
        transport.setControlLines(dtr = false, rts = true)
        Thread.sleep(100)
        transport.setControlLines(dtr = false, rts = false)
    }

    /**
     * Sends [direction 0, op, size, checksum, data] and returns the value word of the first
     * answer to [op]; answers to other commands (such as the repeated sync answers) are skipped.
     */
    private fun command(op: Int, data: ByteArray, checksum: Int = 0): Int {
        val packet = ByteBuffer.allocate(8 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(0).put(op.toByte()).putShort(data.size.toShort()).putInt(checksum).put(data).array()
        val frame = ByteArrayOutputStream()
        frame.write(0xC0)
        for (b in packet) {
            when (b.toInt() and 0xFF) {
                0xC0 -> frame.write(byteArrayOf(0xDB.toByte(), 0xDC.toByte()))
                0xDB -> frame.write(byteArrayOf(0xDB.toByte(), 0xDD.toByte()))
                else -> frame.write(b.toInt())
            }
        }
        frame.write(0xC0)
        transport.write(frame.toByteArray(), frame.size())
        while (true) {
            val answer = readFrame()
            if (answer.size < 10 || answer[0] != 1.toByte() || answer[1] != op.toByte()) continue
            // The last two bytes are the status (non-zero: failed) and the error code.
            if (answer[answer.size - 2] != 0.toByte()) {
                throw IOException("Command 0x%02x failed with error 0x%02x".format(op, answer[answer.size - 1]))
            }
            return ByteBuffer.wrap(answer, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
        }
    }

    private fun readFrame(): ByteArray {
        val frame = ByteArrayOutputStream()
        var started = false
        var escaped = false
        var idleReads = 0
        while (true) {
            if (pending.isEmpty()) {
                val n = transport.read(buffer, buffer.size)
                if (n == 0 && ++idleReads >= MAX_IDLE_READS) throw IOException("No answer from the bootloader")
                for (i in 0 until n) pending.addLast(buffer[i])
                continue
            }
            val b = pending.removeFirst().toInt() and 0xFF
            when {
                b == 0xC0 -> if (started && frame.size() > 0) return frame.toByteArray() else started = true
                !started -> Unit
                escaped -> {
                    frame.write(if (b == 0xDC) 0xC0 else 0xDB)
                    escaped = false
                }
                b == 0xDB -> escaped = true
                else -> frame.write(b)
            }
        }
    }
}
