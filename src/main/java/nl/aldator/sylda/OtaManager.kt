package nl.aldator.sylda

import android.content.Context
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class OtaManager(
    private val context: Context,
    private val relayManager: BleRelayManager
) {
    companion object {
        private const val TAG = "OtaManager"
        // Largest chunk payload the ESP accepts
        private const val OTA_ESP_MAX_CHUNK = 500
        // Opcode for OTA start command sent as raw data before chunks
        private const val OTA_CMD_START: Byte = 0x10
        // Response timeouts
        private const val OTA_START_TIMEOUT_MS = 10000L  // wait after the start packet
        private const val OTA_CHUNK_TIMEOUT_MS = 2000L   // per-chunk ACK timeout
        private const val OTA_FINAL_TIMEOUT_MS = 10000L  // final status timeout
    }

    interface OtaCallback {
        fun onProgress(percent: Int, message: String)
        fun onComplete()
        fun onError(message: String)
    }

    /**
     * Null until loadFirmware succeeds. performOta fails at once without it.
     */
    private var firmwareData: ByteArray? = null
    private var chunkDataSize: Int = 248  // default, updated from the negotiated MTU when firmware is loaded

    /**
     * Example: an MTU of 255 gives 255 - 3 - 4 = 248, the default; an MTU of 23 gives 16, raised
     * to 20; an MTU of 517 gives 510, capped at 500.
     */
    private fun calculateChunkSize(mtu: Int): Int {
        val attOverhead = 3
        val espOverhead = 4  // 4-byte big-endian sequence number
        val available = mtu - attOverhead - espOverhead
        // Clamp between 20 bytes (BLE minimum useful) and the ESP limit
        return available.coerceAtLeast(20).coerceAtMost(OTA_ESP_MAX_CHUNK)
    }

    fun loadFirmware(assetPath: String = "firmware/firmware.bin"): Boolean {
        return try {
            firmwareData = context.assets.open(assetPath).use { it.readBytes() }
            // The chunk size is fixed here, so an MTU renegotiated after loading is not picked up
            // until firmware is loaded again.
            chunkDataSize = calculateChunkSize(relayManager.negotiatedMtu)
            Log.d(TAG, "Loaded firmware from $assetPath: ${firmwareData!!.size} bytes, chunkDataSize=$chunkDataSize")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load firmware from $assetPath", e)
            false
        }
    }

    /**
     * Returns true only when the ESP reports 0x10. Every failure is also reported through onError
     * on the main thread.
     */
    suspend fun performOta(callback: OtaCallback): Boolean = withContext(Dispatchers.IO) {
        val data = firmwareData ?: run {
            withContext(Dispatchers.Main) { callback.onError("Firmware niet geladen") }
            return@withContext false
        }

        // The hash covers the whole image. It is sent after the last chunk so the ESP can check
        // what it received.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(data)

        // Notification response tracking
        // Set when the ESP sends 0x00 (ACK), 0x01 (NAK), 0x10 (COMPLETE), or 0x11 (ERROR) via notify.
        // Notifications arrive on another thread. An ACK or NAK counts only for the chunk being sent.
        val chunkAckReceived = AtomicBoolean(false)
        val chunkNakReceived = AtomicBoolean(false)
        val finalStatusReceived = AtomicBoolean(false)
        val finalStatus = AtomicInteger(-1) // 0x10=complete, 0x11=error
        val currentSeq = AtomicInteger(0)

        // Register callback for OTA notifications
        relayManager.setOtaNotifyCallback(object : BleRelayManager.OtaNotifyCallback {
            override fun onOtaNotify(status: Int, seq: Int) {
                Log.d(TAG, "OTA notify received: status=0x${status.toString(16)} seq=$seq (0x00=ACK, 0x01=NAK, 0x10=COMPLETE, 0x11=ERROR)")
                when (status) {
                    0x00 -> {
                        if (seq == currentSeq.get()) chunkAckReceived.set(true)
                    }
                    0x01 -> {
                        if (seq == currentSeq.get()) chunkNakReceived.set(true)
                    }
                    0x10 -> {
                        finalStatus.set(0x10)
                        finalStatusReceived.set(true)
                    }
                    0x11 -> {
                        finalStatus.set(0x11)
                        finalStatusReceived.set(true)
                    }
                }
            }
        })

        try {
            withContext(Dispatchers.Main) { callback.onProgress(0, "OTA starten...") }

            // Send OTA start command as raw data
            // Protocol: [0x10][4B firmware_size BE]
            val startBuffer = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN)
            startBuffer.put(OTA_CMD_START)
            // Example: a 1000-byte image gives the start packet 10 00 00 03 E8.
            startBuffer.putInt(data.size)
            val startBytes = startBuffer.array()

            // Send start packet with retries
            var startSent = false
            for (attempt in 1..3) {
                val ok = relayManager.sendOtaData(startBytes)
                if (ok) {
                    startSent = true
                    Log.d(TAG, "OTA start packet sent on attempt $attempt")
                    break
                }
                Log.w(TAG, "OTA start packet failed attempt $attempt, retrying...")
                delay(500)
            }

            // The notify callback is cleared on every exit path so later notifications do not
            // reach this run's flags.
            if (!startSent) {
                // Clean up callback
                relayManager.setOtaNotifyCallback(null)
                withContext(Dispatchers.Main) { callback.onError("OTA mislukt: start packet niet verzonden") }
                return@withContext false
            }

            // Give the ESP time after the start packet; this wait only ends by timing out
            try {
                withTimeout(OTA_START_TIMEOUT_MS) {
                    while (true) {
                        delay(100)
                        ensureActive()
                    }
                }
            } catch (e: TimeoutCancellationException) {
                // Expected once the wait has elapsed; proceed with the chunks
            }

            // Now send firmware chunks using notifications for flow control
            val totalChunks = (data.size + chunkDataSize - 1) / chunkDataSize
            var offset = 0
            var seq = 0

            while (offset < data.size) {
                val size = minOf(data.size - offset, chunkDataSize)
                // Build packet with 4-byte big-endian sequence number prefix
                val packet = ByteBuffer.allocate(4 + size).order(ByteOrder.BIG_ENDIAN)
                // Sequence numbers start at 0 and rise by one per acknowledged chunk, so they
                // match the chunk index.
                packet.putInt(seq)
                packet.put(data, offset, size)
                val packetBytes = packet.array()

                // Retry up to 3 times per chunk
                var chunkSuccess = false
                for (retry in 0 until 3) {
                    // Reset per attempt so an earlier reply does not end the wait for this send
                    currentSeq.set(seq)
                    chunkAckReceived.set(false)
                    chunkNakReceived.set(false)

                    val writeOk = relayManager.sendOtaData(packetBytes)
                    // A failed write uses up one of the three attempts without waiting for a
                    // reply.
                    if (!writeOk) {
                        Log.w(TAG, "writeCharacteristic returned false for chunk $seq, retrying")
                        delay(100)
                        continue
                    }

                    Log.d(TAG, "Sent chunk $seq/$totalChunks ($size bytes) attempt ${retry + 1}")

                    // Wait for notification (0x00=ACK or 0x01=NAK)
                    try {
                        withTimeout(OTA_CHUNK_TIMEOUT_MS) {
                            // A NAK ends the wait early, so the chunk is resent at once instead of
                            // after the timeout.
                            while (!chunkAckReceived.get() && !chunkNakReceived.get()) {
                                delay(50)
                                ensureActive()
                            }
                        }
                    } catch (e: TimeoutCancellationException) {
                        Log.w(TAG, "Timeout waiting for ACK/NAK on chunk $seq")
                    }
                    if (chunkAckReceived.get()) {
                        chunkSuccess = true
                        break
                    }
                    // NAK or timeout, will retry
                    Log.w(TAG, "Chunk $seq NAK/timeout, retry ${retry + 1}/3")
                }

                if (!chunkSuccess) {
                    relayManager.setOtaNotifyCallback(null)
                    withContext(Dispatchers.Main) {
                        callback.onError("OTA mislukt: chunk $seq geen ACK na 3 pogingen")
                    }
                    return@withContext false
                }

                // Uses the offset before this chunk is added, so the first chunk reports 0. The
                // value never exceeds 99, leaving 100 for confirmed completion.
                val progress = (offset.toFloat() / data.size * 99).toInt().coerceAtMost(99)
                withContext(Dispatchers.Main) {
                    callback.onProgress(progress, "OTA bezig: ${seq + 1}/$totalChunks")
                }

                offset += size
                seq++
            }

            // Send SHA256 and wait for final confirmation
            withContext(Dispatchers.Main) { callback.onProgress(99, "Hash verifi\u00ebren...") }
            // finalStatus itself is not reset here; the wait below ends on the first 0x10 or 0x11
            // seen.
            finalStatusReceived.set(false)
            Log.d(TAG, "Sending SHA256 hash (${sha256.size} bytes) to ESP")
            // The write result is only logged; the status wait below decides the outcome.
            val hashWriteOk = relayManager.sendOtaData(sha256)
            Log.d(TAG, "SHA256 write result: $hashWriteOk")

            // Wait for final OTA status notification (0x10=complete, 0x11=error)
            try {
                withTimeout(OTA_FINAL_TIMEOUT_MS) {
                    while (!finalStatusReceived.get()) {
                        delay(100)
                        ensureActive()
                    }
                }
            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "Timeout waiting for final OTA status after SHA256")
            }

            Log.d(TAG, "Final status: received=${finalStatusReceived.get()} status=${finalStatus.get()} (0x10=COMPLETE, 0x11=ERROR)")
            // Clean up callback
            relayManager.setOtaNotifyCallback(null)

            // Only a 0x10 counts as success. After a timeout with no status received, finalStatus
            // is still -1 and this takes the error branch.
            if (finalStatus.get() == 0x10) {
                // ESP confirmed SHA256 OK
                // Send 0xFF as explicit reboot confirmation
                Log.d(TAG, "ESP confirmed SHA256 OK, sending 0xFF reboot confirmation")
                val confirmBytes = ByteArray(1) { 0xFF.toByte() }
                // The result is only logged; onComplete is reported whether or not this write
                // succeeded.
                val confirmOk = relayManager.sendOtaData(confirmBytes)
                Log.d(TAG, "0xFF write result: $confirmOk")

                withContext(Dispatchers.Main) {
                    callback.onProgress(100, "Herstart...")
                    callback.onComplete()
                }
                return@withContext true
            } else {
                withContext(Dispatchers.Main) {
                    callback.onError("OTA mislukt: ESP SHA256 verificatie fout")
                }
                return@withContext false
            }

        } catch (e: Exception) {
            relayManager.setOtaNotifyCallback(null)
            withContext(Dispatchers.Main) { callback.onError("OTA fout: ${e.message}") }
            false
        }
    }
}
