/*
 * States reported through BleCallbacks.onStatusChanged: link progress and the ways a scan,
 * connection or command ends.
 */
package nl.aldator.sylda

enum class BleStatus {
    Scanning,
    Connecting,
    Connected,
    Disconnected,
    NoKey,
    WrongDevice,
    ServiceNotFound,
    ServiceError,
    CommError,
    BluetoothDisabled,
    DeviceNotFound,
    PermissionsDenied
}
