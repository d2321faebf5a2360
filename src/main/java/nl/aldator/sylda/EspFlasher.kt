/*
 * Writes four firmware images from the app's assets to an ESP32-family chip over a USB CDC serial
 * link and reports progress through a callback. flashDevice moves the work onto the IO dispatcher,
 * and it logs cancellation or failure before rethrowing. doFlash opens and claims the USB
 * interface, reads the images, detects the chip, loads the stub, writes each image at its flash
 * offset and then resets the chip. The asset folder it reads from depends on the device mode
 * stored by PrefsHelper. Progress rises from 0 to 100 in fixed bands.
 */
package nl.aldator.sylda

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.dkaukov.esp32.core.EspFlasherApi

/**
 * Keeps no mutable state between calls; the Context supplies assets, strings and the stored device
 * mode.
 */
class EspFlasher(private val context: Context) {

    companion object {
        private const val TAG = "EspFlasher"
        private const val KB = 1024
        /**
         * Pause at the start of doFlash, before the device is opened.
         */
        private const val USB_SETTLE_MS = 500L
        /**
         * Upper limit for the write steps. With this limit the firmware step ends at 60 + 35 = 95,
         * and the reset message also shows 95 before the final 100.
         */
        private const val FLASH_RESET_PCT = 95
        private const val FLASH_DONE_PCT = 100
    }

    /**
     * Percent runs from 0 to 100. It is called from the IO dispatcher because doFlash runs inside
     * withContext(Dispatchers.IO).
     */
    interface FlashCallback {
        fun onProgress(percent: Int, message: String)
    }

    /**
     * Picks the subfolder from the device mode. "client" gives, for example,
     * firmware/client/firmware.bin, and any other stored value falls back to firmware/server/.
     */
    private fun assetPath(name: String): String {
        val mode = PrefsHelper.getDeviceMode(context)
        val subdir = if (mode == "client") "client/" else "server/"
        return "firmware/$subdir$name"
    }

    /**
     * Cancellation is caught first so it is not logged as a failure. Both branches rethrow, so the
     * caller still receives the exception.
     */
    suspend fun flashDevice(
        usbManager: UsbManager,
        device: UsbDevice,
        callback: FlashCallback
    ) {
        try {
            withContext(Dispatchers.IO) {
                doFlash(usbManager, device, callback)
            }
        } catch (e: CancellationException) {
            Log.i(TAG, "Flash cancelled")
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Flash failed", e)
            throw e
        }
    }

    /**
     * Holds one image to write: its label resource, its flash offset, its bytes, the progress
     * percent where its band starts, the width of that band, and whether it is sent compressed.
     */
    private class FlashStep(
        val nameResId: Int,
        val address: Int,
        val data: ByteArray,
        val baseProgress: Int,
        val range: Int,
        val compress: Boolean
    )

    private suspend fun doFlash(
        usbManager: UsbManager,
        device: UsbDevice,
        callback: FlashCallback
    ) {
        delay(USB_SETTLE_MS)
        /**
         * A job cancelled during the pause stops here and never opens the device.
         */
        currentCoroutineContext().ensureActive()

        val connection = usbManager.openDevice(device)
            ?: throw IOException(context.getString(R.string.err_usb_open))

        /**
         * Once the device is open, the finally block closes the connection on success, on failure
         * and on cancellation.
         */
        try {
            val dataInterface = UsbUtils.findCdcDataInterface(device)
                ?: throw IOException(context.getString(R.string.err_no_cdc))
            // Passing true forces the claim even if a kernel driver is bound to the interface.
            if (!connection.claimInterface(dataInterface, true)) {
                throw IOException(context.getString(R.string.err_usb_claim))
            }

            val outEndpoint = UsbUtils.findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT)
                ?: throw IOException(context.getString(R.string.err_no_out))
            val inEndpoint = UsbUtils.findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN)
                ?: throw IOException(context.getString(R.string.err_no_in))

            callback.onProgress(0, context.getString(R.string.flash_connecting))

            val transport = UsbSerialTransport(connection, outEndpoint, inEndpoint)
            currentCoroutineContext().ensureActive()

            val assets = context.assets
            // All four images are read fully into memory before the chip is contacted, so a
            // missing asset fails before sync begins.
            val bootloaderBinary = assets.open(assetPath("bootloader.bin")).use { it.readBytes() }
            val partitionsBinary = assets.open(assetPath("partitions.bin")).use { it.readBytes() }
            val bootApp0Binary = assets.open(assetPath("boot_app0.bin")).use { it.readBytes() }
            val firmwareBinary = assets.open(assetPath("firmware.bin")).use { it.readBytes() }

            // The progress bands are bootloader 30–40, partitions 40–50, boot_app0 50–60 and
            // firmware 60–95. Only the firmware image is written with compression.
            val steps = listOf(
                FlashStep(R.string.flash_step_bootloader, 0x0000, bootloaderBinary, 30, 10, false),
                FlashStep(R.string.flash_step_partitions, 0x8000, partitionsBinary, 40, 10, false),
                FlashStep(R.string.flash_step_boot_app0, 0xE000, bootApp0Binary, 50, 10, false),
                FlashStep(R.string.flash_step_firmware, 0x10000, firmwareBinary, 60, 35, true),
            )

            callback.onProgress(5, context.getString(R.string.flash_sync))
            val esp = EspFlasherApi.connect(transport)
                .withCallBack(DoFlashApiCallback())
            callback.onProgress(10, context.getString(R.string.flash_detect))
            val chipDetect = esp.chipDetect()
            val chipId = chipDetect.chipId
            Log.i(TAG, "Detected chip: $chipId")
            callback.onProgress(15, context.getString(R.string.flash_chip, chipId.readableName))

            callback.onProgress(20, context.getString(R.string.flash_stub))
            val stub = chipDetect.loadStub()

            for (step in steps) {
                currentCoroutineContext().ensureActive()
                val name = context.getString(step.nameResId)
                // Sizes above 1024 bytes are shown in whole KB using integer division. For
                // example, 1500 bytes shows as "1KB", while exactly 1024 shows as "1024 bytes".
                val sizeStr = if (step.data.size > KB) "${step.data.size / KB}KB" else "${step.data.size} bytes"
                callback.onProgress(step.baseProgress, context.getString(R.string.flash_writing, name, sizeStr))
                val flasher = stub.withCompression(step.compress)
                flasher.writeFlash(step.address, step.data)
                // Each step ends at its band start plus its width, capped at FLASH_RESET_PCT. With
                // the current steps the highest value is 60 + 35 = 95, so the cap only takes
                // effect if the bands change.
                callback.onProgress((step.baseProgress + step.range).coerceAtMost(FLASH_RESET_PCT), context.getString(R.string.flash_written, name))
            }

            callback.onProgress(FLASH_RESET_PCT, context.getString(R.string.flash_resetting))
            stub.reset()
            callback.onProgress(FLASH_DONE_PCT, context.getString(R.string.flash_done))
        } finally {
            connection.close()
        }
    }
}
