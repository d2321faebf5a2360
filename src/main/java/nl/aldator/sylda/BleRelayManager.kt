/*
 * Keeps one BLE link to the paired relay board and walks it through Android's GATT callbacks. scan
 * starts a scan filtered on the service, and the first result whose address is not in
 * triedAddresses is connected. gattCallback then asks for a larger MTU, discovers services, checks
 * that all four characteristics are present and reads the device UUID. Only when that UUID matches
 * pairedUuid does it set connected, read the version and turn on OTA notifications. The fields
 * gatt, connected and scanning are the shared state: a non-null gatt means a link is open or being
 * made. Relay and OTA writes go through characteristic(), which yields nothing until connected is
 * set.
 */
package nl.aldator.sylda

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import androidx.core.content.ContextCompat
import java.nio.ByteBuffer
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The BLE link to the relay board: scans for its service, connects to the paired board (its UUID
 * characteristic must match the stored UUID), sends HMAC-signed relay commands and carries OTA
 * data and its notifications. Status changes reach [BleCallbacks] on the main thread.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION") // the pre-API 33 GATT calls work on every supported level
class BleRelayManager(private val context: Context, private val callbacks: BleCallbacks) {

    /**
     * onServicesDiscovered goes on only when all four characteristic UUIDs are present in the
     * service. REQUESTED_MTU is only asked for; the board's answer lands in negotiatedMtu.
     */
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("a8f30001-2c4e-4b7a-9d15-6e0f8c3b2a71")
        val DEVICE_UUID_CHAR: UUID = UUID.fromString("a8f30002-2c4e-4b7a-9d15-6e0f8c3b2a71")
        val VERSION_CHAR: UUID = UUID.fromString("a8f30003-2c4e-4b7a-9d15-6e0f8c3b2a71")
        val RELAY_CHAR: UUID = UUID.fromString("a8f30004-2c4e-4b7a-9d15-6e0f8c3b2a71")
        val OTA_CHAR: UUID = UUID.fromString("a8f30005-2c4e-4b7a-9d15-6e0f8c3b2a71")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Each scan, the first one or a repeat after a wrong board or a lost link, ends after 10 s
         * with DeviceNotFound unless a scan result stops it first.
         */
        private const val SCAN_TIMEOUT_MS = 10_000L
        private const val REQUESTED_MTU = 517
    }

    /**
     * status is the first notification byte read as 0..255. seq is 0 when the notification is
     * shorter than 5 bytes. The callback is called straight from the GATT callback, not through
     * the main-thread handler.
     */
    interface OtaNotifyCallback {
        fun onOtaNotify(status: Int, seq: Int)
    }

    /**
     * 23 (the BLE default) until the board agrees to a larger MTU.
     */
    var negotiatedMtu = 23
        /**
         * Only onMtuChanged with GATT_SUCCESS changes it, and disconnect does not reset it.
         */
        private set

    /**
     * report posts every status through this main-thread handler, and the scan timeout runs on it
     * as well; destroy clears all of its pending posts.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null on a device without a Bluetooth manager; scan then reports BluetoothDisabled.
     */
    private val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
    /**
     * Addresses of boards whose UUID did not match. onScanResult skips them until
     * resetTriedAddresses clears the set, so a repeat scan can reach another board.
     */
    private val triedAddresses = mutableSetOf<String>()
    private var appVersion = ""
    /**
     * Null when no key is stored. scan then reports NoKey, and sendRelayCommand writes nothing.
     */
    private var hmacKey: ByteArray? = null
    private var pairedUuid: String? = null
    /**
     * Non-null from connectGatt until disconnect or the matching disconnection callback. scan will
     * not start while it is set.
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Set only after the UUID read matched. Until then characteristic() returns null, so no
     * command is written to an unverified board.
     */
    private var connected = false
    private var scanning = false
    private var otaNotifyCallback: OtaNotifyCallback? = null

    /**
     * Runs on the main looper SCAN_TIMEOUT_MS after scan started, unless stopScan removed it
     * first.
     */
    private val scanTimeout = Runnable {
        stopScan()
        report(BleStatus.DeviceNotFound)
    }

    /**
     * The key and UUID are read here and in updateKeys only, so updateKeys must be called again
     * after new ones are stored.
     */
    init {
        updateKeys()
    }

    fun setAppVersion(version: String) {
        appVersion = version
    }

    fun setOtaNotifyCallback(callback: OtaNotifyCallback?) {
        otaNotifyCallback = callback
    }

    /**
     * Loads the HMAC key and the paired board's UUID that key exchange stored.
     */
    fun updateKeys() {
        val prefs = PrefsHelper.getPrefs(context)
        // Two hex characters per byte: for example "0aff" becomes the bytes 0x0A and 0xFF, since
        // toInt(16) gives 255 and toByte keeps its low 8 bits.
        hmacKey = prefs.getString(PrefsHelper.PREF_KEY, null)
            ?.chunked(2)?.map { it.toInt(16).toByte() }?.toByteArray()
        pairedUuid = prefs.getString(PrefsHelper.PREF_UUID, null)
    }

    /**
     * From API 31 (S) the scan and connect permissions are needed; before that, scanning needs
     * fine location.
     */
    fun getRequiredPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    fun hasPermissions(): Boolean = getRequiredPermissions().all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun isConnected(): Boolean = connected

    fun startScan() = scan(announce = true)

    /**
     * Does nothing while scanning or while a connection is open or being made. A scan that goes on
     * after a wrong board or a lost link leaves the status as it was.
     */
    private fun scan(announce: Boolean) {
        // Because of this order, a missing key is reported even with Bluetooth off, and both cases
        // are reported even while a scan or link is active.
        if (hmacKey == null) return report(BleStatus.NoKey)
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner
            ?: return report(BleStatus.BluetoothDisabled)
        if (scanning || gatt != null) return
        // Repeat scans pass false, so the WrongDevice or Disconnected status stays on screen.
        if (announce) report(BleStatus.Scanning)
        scanning = true
        // Posted before the scan starts, so the timeout is in place even when the first result
        // comes at once.
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS)
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        scanner.startScan(listOf(filter), settings, scanCallback)
    }

    /**
     * Safe to call twice: the flag makes the later calls do nothing. The timeout, onScanResult and
     * destroy all call it.
     */
    fun stopScan() {
        if (!scanning) return
        scanning = false
        handler.removeCallbacks(scanTimeout)
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
    }

    fun resetTriedAddresses() {
        triedAddresses.clear()
    }

    /**
     * Closes the link without reporting it; the field is cleared first, so the callback of this
     * disconnection is ignored.
     */
    fun disconnect() {
        val old = gatt
        gatt = null
        connected = false
        old?.disconnect()
        old?.close()
    }

    fun destroy() {
        stopScan()
        disconnect()
        otaNotifyCallback = null
        // Drops pending status posts and the scan timeout, so statuses queued before destroy do
        // not reach the callbacks.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Writes [command, sequence (4 bytes, big-endian), HMAC-SHA256 of both]. The sequence counter
     * is kept in the preferences and wraps at [PrefsHelper.SEQ_MAX].
     */
    fun sendRelayCommand(command: Int) {
        val key = hmacKey ?: return
        val characteristic = characteristic(RELAY_CHAR) ?: return
        val prefs = PrefsHelper.getPrefs(context)
        // The stored value s becomes (s + 1) % SEQ_MAX, so at SEQ_MAX - 1 the next sequence is 0.
        // The number is saved before the write, so a write that fails still uses it up.
        val seq = (prefs.getInt(PrefsHelper.PREF_SEQ, 0) + 1) % PrefsHelper.SEQ_MAX
        prefs.edit().putInt(PrefsHelper.PREF_SEQ, seq).apply()
        // Command 1 with sequence 258 gives 01 00 00 01 02. The 32-byte HMAC follows, 37 bytes in
        // all.
        val payload = ByteBuffer.allocate(5).put(command.toByte()).putInt(seq).array()
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        characteristic.value = payload + mac.doFinal(payload)
        // An acknowledged write, so a rejected one comes back to onCharacteristicWrite as
        // CommError.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        // When the stack refuses to start the write, CommError is reported at once.
        if (gatt?.writeCharacteristic(characteristic) != true) report(BleStatus.CommError)
    }

    /**
     * Returns whether the write started.
     */
    fun sendOtaData(data: ByteArray): Boolean {
        val characteristic = characteristic(OTA_CHAR) ?: return false
        characteristic.value = data
        // Each call sends one unacknowledged packet, so data must fit negotiatedMtu less the
        // 3-byte ATT header. Progress comes back only through the OTA notifications.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return gatt?.writeCharacteristic(characteristic) == true
    }

    private fun characteristic(uuid: UUID): BluetoothGattCharacteristic? =
        if (connected) gatt?.getService(SERVICE_UUID)?.getCharacteristic(uuid) else null

    private fun report(status: BleStatus) {
        // Posted rather than called, so callbacks always run on the main thread and in the order
        // reported.
        handler.post { callbacks.onStatusChanged(status) }
    }

    private fun fail(status: BleStatus) {
        // Clears gatt first, so the disconnection this causes reports nothing more; only the
        // status passed in is shown.
        disconnect()
        report(status)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Results can still arrive after stopScan; the flag makes sure only the first untried
            // address is connected.
            if (!scanning || result.device.address in triedAddresses) return
            stopScan()
            report(BleStatus.Connecting)
            // autoConnect is false, so this makes a direct connection attempt to the address just
            // found.
            gatt = result.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // If requestMtu cannot start, discovery runs at once at the current MTU; otherwise
                // it waits for onMtuChanged.
                if (!g.requestMtu(REQUESTED_MTU)) g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Every disconnection is closed, but only the current gatt goes on to the status
                // and the rescan; a link already dropped by disconnect or fail stops here.
                g.close()
                if (g != gatt) return
                // The link was lost: scan again until the board is back or the scan times out.
                gatt = null
                connected = false
                report(BleStatus.Disconnected)
                scan(announce = false)
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // On failure the MTU stays as it was, and discovery still goes on.
            if (status == BluetoothGatt.GATT_SUCCESS) negotiatedMtu = mtu
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val service = g.getService(SERVICE_UUID) ?: return fail(BleStatus.ServiceNotFound)
            if (listOf(DEVICE_UUID_CHAR, VERSION_CHAR, RELAY_CHAR, OTA_CHAR).any { service.getCharacteristic(it) == null }) {
                return fail(BleStatus.ServiceError)
            }
            // Android runs one GATT operation at a time, so each read is started from the callback
            // of the one before.
            g.readCharacteristic(service.getCharacteristic(DEVICE_UUID_CHAR))
        }

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return fail(BleStatus.ServiceError)
            // A missing value becomes empty text. With no paired UUID stored, equals(null) is
            // false, so every board counts as wrong.
            val value = c.value?.toString(Charsets.UTF_8)?.trim().orEmpty()
            if (c.uuid == DEVICE_UUID_CHAR) {
                if (!value.equals(pairedUuid, ignoreCase = true)) {
                    // Another board: skip its address until resetTriedAddresses and look on.
                    triedAddresses += g.device.address
                    fail(BleStatus.WrongDevice)
                    // fail has already cleared gatt, so scan's gatt guard lets the repeat scan
                    // start.
                    scan(announce = false)
                    return
                }
                // Set before the status is posted, so commands work by the time the Connected
                // status is handled.
                connected = true
                report(BleStatus.Connected)
                g.readCharacteristic(c.service.getCharacteristic(VERSION_CHAR))
            } else if (c.uuid == VERSION_CHAR) {
                // Called directly from the GATT callback, so it may run off the main thread.
                callbacks.onFirmwareVersion(value, appVersion)
                val ota = c.service.getCharacteristic(OTA_CHAR)
                // The local flag and the descriptor write on the board are both needed before the
                // board's notifications reach onCharacteristicChanged.
                g.setCharacteristicNotification(ota, true)
                ota.getDescriptor(CCCD)?.let {
                    it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    g.writeDescriptor(it)
                }
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Only relay writes are checked; OTA writes use no-response mode and have no status.
            if (c.uuid == RELAY_CHAR && status != BluetoothGatt.GATT_SUCCESS) report(BleStatus.CommError)
        }

        /**
         * OTA notifications are [status, sequence (4 bytes, big-endian)].
         */
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val value = c.value ?: return
            if (c.uuid != OTA_CHAR || value.isEmpty()) return
            // The bytes 02 00 00 01 00 give status 2 and sequence 256. A value of 1 to 4 bytes
            // gives sequence 0, and bytes past the fifth are ignored.
            val seq = if (value.size >= 5) ByteBuffer.wrap(value, 1, 4).int else 0
            otaNotifyCallback?.onOtaNotify(value[0].toInt() and 0xFF, seq)
        }
    }
}
