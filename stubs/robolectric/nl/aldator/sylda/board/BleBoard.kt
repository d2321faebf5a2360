/*
 * Stand-in for the ESP32 relay board over BLE (a device), played on Robolectric's Bluetooth
 * shadows. It advertises the relay service; serves its UUID, firmware version, relay and OTA
 * characteristics; switches its two relays (1 on, 0 off; 2 on, 3 off) on commands whose HMAC with
 * its own key and whose sequence check out; and takes an OTA update: the start packet, chunks each
 * answered by a notification (0x00 ACK, 0x01 NAK for an unexpected sequence), the SHA-256 check
 * (0x10 complete, 0x11 error) and the 0xFF confirmation, after which it holds the new image.
 * ShadowBoardGatt hands it the app's writes, which Robolectric's own BluetoothGatt shadow keeps.
 */
package nl.aldator.sylda.board

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import nl.aldator.sylda.BleRelayManager
import nl.aldator.sylda.PrefsHelper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothGatt

class BleBoard(val address: String, var uuid: String, var keyHex: String, var version: String = "17") {
    companion object {
        val boards = mutableMapOf<String, BleBoard>()
    }

    val relays = BooleanArray(2)
    var image: ByteArray? = null
    var failHashCheck = false
    /** A chunk that never arrives; a late second ACK of the chunk before comes in its place. */
    var lostChunk = -1
    private var lastSeq = -1
    private var otaSize = -1
    private var nextSeq = 0
    private val otaData = ByteArrayOutputStream()
    private var otaVerified = false

    fun advertise() {
        boards[address] = this
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setGattConnectionInterceptor { connect(it) }
        val service = BleRelayManager.SERVICE_UUID
        val serviceBytes = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6, 17, 7) + serviceBytes)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, 0L))
    }

    private fun connect(gatt: BluetoothGatt) {
        val service = BluetoothGattService(BleRelayManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        fun add(uuid: java.util.UUID, properties: Int, value: String? = null) =
            BluetoothGattCharacteristic(uuid, properties, 0).also {
                it.value = value?.toByteArray()
                service.addCharacteristic(it)
            }
        add(BleRelayManager.DEVICE_UUID_CHAR, BluetoothGattCharacteristic.PROPERTY_READ, uuid)
        add(BleRelayManager.VERSION_CHAR, BluetoothGattCharacteristic.PROPERTY_READ, version)
        add(BleRelayManager.RELAY_CHAR, BluetoothGattCharacteristic.PROPERTY_WRITE)
        val ota = add(BleRelayManager.OTA_CHAR,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        ota.addDescriptor(BluetoothGattDescriptor(BleRelayManager.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(ota)
        Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(address) }
    }

    fun onWrite(gatt: BluetoothGatt, callback: BluetoothGattCallback, characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value
        when (characteristic.uuid) {
            BleRelayManager.RELAY_CHAR -> relayCommand(value)
            BleRelayManager.OTA_CHAR -> otaPacket(value)?.let {
                characteristic.value = it
                callback.onCharacteristicChanged(gatt, characteristic, it)
            }
        }
    }

    private fun relayCommand(value: ByteArray) {
        if (value.size != 37) return
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(keyHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "HmacSHA256"))
        val seq = ByteBuffer.wrap(value, 1, 4).int
        val fresh = lastSeq < 0 || (seq - lastSeq).mod(PrefsHelper.SEQ_MAX) in 1 until PrefsHelper.SEQ_MAX / 2
        if (!MessageDigest.isEqual(mac.doFinal(value.copyOf(5)), value.copyOfRange(5, 37)) || !fresh) return
        lastSeq = seq
        when (value[0].toInt()) {
            0 -> relays[0] = false
            1 -> relays[0] = true
            2 -> relays[1] = true
            3 -> relays[1] = false
        }
    }

    /**
     * Returns the notification that answers [packet], or null.
     */
    private fun otaPacket(packet: ByteArray): ByteArray? {
        val buffer = ByteBuffer.wrap(packet)
        if (otaSize < 0) {
            if (packet.size == 5 && packet[0] == 0x10.toByte()) {
                otaSize = buffer.getInt(1)
                otaData.reset()
                nextSeq = 0
                otaVerified = false
            } else if (otaVerified && packet.size == 1 && packet[0] == 0xFF.toByte()) {
                image = otaData.toByteArray()
                otaVerified = false
            }
            return null
        }
        if (otaData.size() < otaSize) {
            val seq = buffer.getInt(0)
            if (seq == lostChunk) return notification(0x00, seq - 1).also { lostChunk = -1 }
            if (seq != nextSeq) return notification(0x01, seq)
            otaData.write(packet, 4, packet.size - 4)
            nextSeq++
            return notification(0x00, seq)
        }
        otaSize = -1
        val hash = MessageDigest.getInstance("SHA-256").digest(otaData.toByteArray())
        otaVerified = !failHashCheck && hash.contentEquals(packet)
        return notification(if (otaVerified) 0x10 else 0x11, 0)
    }

    private fun notification(status: Int, seq: Int) =
        ByteBuffer.allocate(5).put(status.toByte()).putInt(seq).array()
}

/**
 * Robolectric's BluetoothGatt shadow, which also hands each written characteristic to the board
 * at the gatt's address.
 */
@Implements(BluetoothGatt::class)
class ShadowBoardGatt : ShadowBluetoothGatt() {
    @RealObject
    private lateinit var realGatt: BluetoothGatt

    @Implementation
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic): Boolean {
        if (!super.writeCharacteristic(characteristic)) return false
        BleBoard.boards[realGatt.device.address]?.onWrite(realGatt, gattCallback, characteristic)
        return true
    }
}
