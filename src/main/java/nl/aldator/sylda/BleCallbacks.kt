package nl.aldator.sylda

interface BleCallbacks {
    fun onStatusChanged(status: BleStatus)

    /**
     * May be called off the main thread.
     */
    fun onFirmwareVersion(espVersion: String, appVersion: String)
}
