/*
 * Stand-in for esp32-flash-lib's serial port interface (the library is not served on Maven
 * Central): the members that UsbSerialTransport implements.
 */
package org.dkaukov.esp32.io

import java.io.IOException

interface SerialTransport {
    /**
     * Returns the bytes read into [buffer], 0 when none came before the port's time-out.
     */
    fun read(buffer: ByteArray, length: Int): Int

    @Throws(IOException::class)
    fun write(buffer: ByteArray, length: Int)

    fun setControlLines(dtr: Boolean, rts: Boolean)

    fun readBufferSize(): Int
}
