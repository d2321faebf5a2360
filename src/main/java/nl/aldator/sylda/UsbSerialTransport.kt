/*
 * Implements the esp32 library's serial transport over a raw USB CDC connection: reads and writes
 * are bulk transfers on the given IN and OUT endpoints, and DTR/RTS go out as a CDC class control
 * request. A failed or timed-out read reports zero bytes, while a failed write throws IOException.
 */
package nl.aldator.sylda

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import java.io.IOException
import org.dkaukov.esp32.io.SerialTransport

class UsbSerialTransport(
    private val connection: UsbDeviceConnection,
    private val epOut: UsbEndpoint,
    private val epIn: UsbEndpoint
) : SerialTransport {

    companion object {
        private const val USB_TIMEOUT_MS = 5000
        private const val CONTROL_LINE_TIMEOUT_MS = 1000
        private const val MIN_USB_PACKET = 64
    }

    override fun read(buffer: ByteArray, length: Int): Int {
        val n = connection.bulkTransfer(epIn, buffer, length, USB_TIMEOUT_MS)
        return if (n < 0) 0 else n
    }

    @Throws(IOException::class)
    override fun write(buffer: ByteArray, length: Int) {
        val n = connection.bulkTransfer(epOut, buffer, length, USB_TIMEOUT_MS)
        if (n < 0) {
            throw IOException("USB write failed")
        }
    }

    override fun setControlLines(dtr: Boolean, rts: Boolean) {
        // DTR is bit 0 and RTS is bit 1, so asserting both sends 0x03.
        val value = (if (dtr) UsbUtils.CDC_DTR else 0) or
                    (if (rts) UsbUtils.CDC_RTS else 0)
        connection.controlTransfer(
            UsbUtils.CDC_REQUEST_TYPE,
            UsbUtils.CDC_SET_CONTROL_LINE_STATE,
            value, 0, null, 0, CONTROL_LINE_TIMEOUT_MS
        )
    }

    /**
     * Never below 64 bytes: an endpoint reporting 512 gives 512, one reporting 16 gives 64.
     */
    override fun readBufferSize(): Int = maxOf(epIn.maxPacketSize, MIN_USB_PACKET)
}
