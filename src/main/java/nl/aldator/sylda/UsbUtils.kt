/*
 * Holds CDC request codes and control-line bits, and finds a device's first CDC data interface and
 * its bulk endpoints.
 */
package nl.aldator.sylda

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

object UsbUtils {
    const val CDC_SET_LINE_CODING = 0x20
    const val CDC_REQUEST_TYPE = 0x21
    const val CDC_SET_CONTROL_LINE_STATE = 0x22
    const val CDC_DTR = 0x01
    const val CDC_RTS = 0x02
    private const val CDC_DATA_INTERFACE_CLASS = 0x0A

    /**
     * Returns the first interface whose class is CDC data, or null if none matches.
     */
    fun findCdcDataInterface(device: UsbDevice): UsbInterface? {
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == CDC_DATA_INTERFACE_CLASS) return intf
        }
        return null
    }

    /**
     * direction is UsbConstants.USB_DIR_IN or USB_DIR_OUT; returns the first bulk endpoint with
     * it, or null.
     */
    fun findBulkEndpoint(intf: UsbInterface, direction: Int): UsbEndpoint? {
        for (i in 0 until intf.endpointCount) {
            val ep = intf.getEndpoint(i)
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                ep.direction == direction) return ep
        }
        return null
    }
}
