/*
 * Stores each choice through PrefsHelper as it changes, the labels on pause. It then runs the
 * firmware update that the transport choice selects. The USB path asks for device permission and
 * flashes through EspFlasher in a lifecycle coroutine. Its state sits in the public fields
 * progressDialog, expectingReboot, currentAction and rebootTimeoutRunnable; the USB receiver reads
 * them when the board attaches again, and cleanupAction resets them all. The BLE path makes its
 * own BleRelayManager, and onStatusChanged starts OtaManager once that link reports Connected.
 */
package nl.aldator.sylda

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Theme, relay labels, device and transport mode, the paired UUIDs, and the firmware update: over
 * USB (flash, then key exchange after the reboot) or over BLE (OTA).
 */
class SettingsActivity : AppCompatActivity(), BleCallbacks {

    /**
     * The board's answer to key exchange or overwrite.
     */
    sealed class KeyResult {
        /**
         * Both values come straight from the board's "OK" line; hexKey is the key as hex text.
         */
        data class Success(val deviceUuid: String, val hexKey: String) : KeyResult()
        /**
         * The board answered "CONFLICT" with its own UUID and key, which showConflictDialog offers
         * to adopt.
         */
        data class Conflict(val espUuid: String, val espKey: String) : KeyResult()
        /**
         * resId names a string resource; arg fills it, for example the text after "ERR".
         */
        data class Error(val resId: Int, val arg: String? = null) : KeyResult()
    }

    /**
     * The dialog that cleanupAction dismisses; showProgressDialog and showWaitingDialog each store
     * theirs here.
     */
    var progressDialog: AlertDialog? = null
    /**
     * While true, the next USB attach counts as the board coming back after its reboot.
     */
    var expectingReboot = false
    var currentAction: UsbAction? = null
    /**
     * Removed from rebootTimeoutHandler when the attach arrives or in cleanupAction, so it cannot
     * fire after the action ended.
     */
    var rebootTimeoutRunnable: Runnable? = null
    val rebootTimeoutHandler = Handler(Looper.getMainLooper())

    private var bleManager: BleRelayManager? = null
    /**
     * Lazy, because the system service and packageName are only available once the activity is
     * attached.
     */
    private val usbManager by lazy { getSystemService(UsbManager::class.java) }
    /**
     * Scoped to this package and matched by the PendingIntent that startUsbFlash sends to this
     * package.
     */
    private val usbPermissionAction by lazy { "$packageName.USB_PERMISSION" }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            @Suppress("DEPRECATION")
            val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE) ?: return
            if (intent.action == usbPermissionAction) {
                // A denied request ends here without a word; no dialog has been shown yet.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) flash(device)
            } else if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED && expectingReboot) {
                rebootTimeoutRunnable?.let { rebootTimeoutHandler.removeCallbacks(it) }
                expectingReboot = false
                // After a FLASH action, the attach only ends the wait.
                if (currentAction == UsbAction.EXCHANGE_KEY) exchangeKey(device)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        val prefs = PrefsHelper.getPrefs(this)

        // getString may return null, hence the second "system" fallback.
        bindChoice(R.id.themeGroup, prefs.getString(PrefsHelper.PREF_THEME, "system") ?: "system") {
            prefs.edit().putString(PrefsHelper.PREF_THEME, it).apply()
        }
        bindChoice(R.id.deviceModeGroup, PrefsHelper.getDeviceMode(this)) { PrefsHelper.setDeviceMode(this, it) }
        bindChoice(R.id.transportGroup, PrefsHelper.getTransportMode(this)) { PrefsHelper.setTransportMode(this, it) }
        findViewById<EditText>(R.id.label1Edit).setText(prefs.getString(PrefsHelper.PREF_LABEL1, ""))
        findViewById<EditText>(R.id.label2Edit).setText(prefs.getString(PrefsHelper.PREF_LABEL2, ""))
        findViewById<TextView>(R.id.serverUuidText).text =
            getString(R.string.server_uuid, PrefsHelper.getServerUuid(this) ?: "-")
        findViewById<TextView>(R.id.clientUuidText).text =
            getString(R.string.client_uuid, PrefsHelper.getClientUuid(this) ?: "-")
        findViewById<Button>(R.id.firmwareButton).setOnClickListener {
            // Every transport other than "usb" takes the BLE OTA path.
            if (PrefsHelper.getTransportMode(this) == "usb") startUsbFlash() else startOta()
        }

        val filter = IntentFilter(usbPermissionAction).apply { addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED) }
        // Not exported, yet system broadcasts such as the USB attach still arrive.
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * Checks the radio button whose tag is [value] and stores the tag of the one chosen.
     */
    private fun bindChoice(groupId: Int, value: String, store: (String) -> Unit) {
        val group = findViewById<RadioGroup>(groupId)
        // A value with no button of that tag leaves the group unchecked.
        group.findViewWithTag<View>(value)?.let { group.check(it.id) }
        // Each button in the group must carry a String tag, or this cast fails.
        group.setOnCheckedChangeListener { g, id -> store(g.findViewById<View>(id).tag as String) }
    }

    override fun onPause() {
        super.onPause()
        // Labels are saved on pause, not on each keystroke; the main screen picks them up when it
        // resumes.
        PrefsHelper.getPrefs(this).edit()
            .putString(PrefsHelper.PREF_LABEL1, findViewById<EditText>(R.id.label1Edit).text.toString())
            .putString(PrefsHelper.PREF_LABEL2, findViewById<EditText>(R.id.label2Edit).text.toString())
            .apply()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(usbReceiver)
        bleManager?.destroy()
        // Dismisses a dialog that is still shown and stops the reboot time-out, so neither
        // outlives the activity.
        cleanupAction()
    }

    private fun startUsbFlash() {
        // Takes the first attached USB device, whichever it is.
        val device = usbManager.deviceList.values.firstOrNull()
            ?: return Toast.makeText(this, R.string.usb_no_device, Toast.LENGTH_SHORT).show()
        if (usbManager.hasPermission(device)) {
            flash(device)
        } else {
            val intent = Intent(usbPermissionAction).setPackage(packageName)
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which
            // usbReceiver reads.
            usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE))
        }
    }

    private fun flash(device: UsbDevice) {
        // Set before the flash starts, so the attach after the reboot knows which action it
        // belongs to.
        currentAction = UsbAction.FLASH
        showProgressDialog(getString(R.string.title_firmware_flash))
        lifecycleScope.launch {
            // Tied to lifecycleScope, so the flash is cancelled when the activity is destroyed.
            flashInner(EspFlasher(this@SettingsActivity), usbManager, device, FlashProgressCallback(this@SettingsActivity))
        }
    }

    private fun showProgressDialog(title: String) {
        progressDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(R.layout.dialog_progress)
            .setCancelable(false)
            .show()
    }

    fun showWaitingDialog(title: String, message: String) {
        progressDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .show()
    }

    /**
     * Ends the USB action in progress: the reboot time-out, the dialog and the state.
     */
    fun cleanupAction() {
        rebootTimeoutRunnable?.let { rebootTimeoutHandler.removeCallbacks(it) }
        rebootTimeoutRunnable = null
        expectingReboot = false
        currentAction = null
        progressDialog?.dismiss()
        progressDialog = null
    }

    private fun exchangeKey(device: UsbDevice) {
        val prefs = PrefsHelper.getPrefs(this)
        val appKey = prefs.getString(PrefsHelper.PREF_KEY, null)
        lifecycleScope.launch {
            // With no stored key the line is a bare "KEY"; otherwise the stored hex key follows
            // after a space.
            val result = usbCommand(device, if (appKey == null) "KEY" else "KEY $appKey")
            handleKeyExchangeResult(result, prefs, usbManager, device, appKey)
        }
    }

    /**
     * The positive button adopts the board's UUID and key as a Success; the negative one writes
     * the app's key to the board with SETKEY.
     */
    fun showConflictDialog(usbManager: UsbManager, device: UsbDevice, espUuid: String, espKey: String, appKey: String) {
        val prefs = PrefsHelper.getPrefs(this)
        AlertDialog.Builder(this)
            .setTitle(R.string.conflict_title)
            .setMessage(getString(R.string.conflict_message, espUuid))
            .setCancelable(false)
            .setPositiveButton(R.string.conflict_use_esp) { _, _ ->
                handleKeyExchangeResult(KeyResult.Success(espUuid, espKey), prefs, usbManager, device, appKey)
            }
            .setNegativeButton(R.string.conflict_overwrite) { _, _ ->
                lifecycleScope.launch {
                    val result = usbCommand(device, "SETKEY $appKey")
                    // The app keeps its key; the board it now shares it with becomes the paired one.
                    if (result is KeyResult.Success) {
                        prefs.edit().putString(PrefsHelper.PREF_UUID, result.deviceUuid).apply()
                        // The device mode picks which of the two UUID slots records the board.
                        if (PrefsHelper.getDeviceMode(this@SettingsActivity) == "server") {
                            PrefsHelper.setServerUuid(this@SettingsActivity, result.deviceUuid)
                        } else {
                            PrefsHelper.setClientUuid(this@SettingsActivity, result.deviceUuid)
                        }
                    }
                    // Called for every answer, including an Error or null.
                    handleOverwriteResult(result)
                }
            }
            .show()
    }

    /**
     * Sends one command line to the board's firmware over USB serial and reads its one-line
     * answer: "OK <uuid> <key>", "CONFLICT <uuid> <key>" or "ERR <message>". Null when the answer
     * is missing or malformed.
     */
    private suspend fun usbCommand(device: UsbDevice, command: String): KeyResult? = withContext(Dispatchers.IO) {
        // Every path after a successful open ends in the finally block, which closes the
        // connection.
        val connection = usbManager.openDevice(device) ?: return@withContext KeyResult.Error(R.string.err_usb_open)
        try {
            val dataInterface = UsbUtils.findCdcDataInterface(device)
                ?: return@withContext KeyResult.Error(R.string.err_no_cdc)
            // force = true lets the claim go ahead even when a kernel driver holds the interface.
            if (!connection.claimInterface(dataInterface, true)) return@withContext KeyResult.Error(R.string.err_usb_claim)
            val outEndpoint = UsbUtils.findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_OUT)
                ?: return@withContext KeyResult.Error(R.string.err_no_out)
            val inEndpoint = UsbUtils.findBulkEndpoint(dataInterface, UsbConstants.USB_DIR_IN)
                ?: return@withContext KeyResult.Error(R.string.err_no_in)
            val transport = UsbSerialTransport(connection, outEndpoint, inEndpoint)
            val request = "$command\n".toByteArray()
            transport.write(request, request.size)
            val answer = StringBuilder()
            val buffer = ByteArray(transport.readBufferSize())
            while (!answer.endsWith("\n")) {
                val n = transport.read(buffer, buffer.size)
                // A zero-length read ends the loop, so a partial line goes to the parser and
                // usually comes out null.
                if (n == 0) break
                answer.append(String(buffer, 0, n))
            }
            // Split on single spaces: "ERR bad key" gives Error with "bad key", while "OK abc" has
            // two words and gives null.
            val words = answer.trim().split(" ")
            when {
                words[0] == "OK" && words.size == 3 -> KeyResult.Success(words[1], words[2])
                words[0] == "CONFLICT" && words.size == 3 -> KeyResult.Conflict(words[1], words[2])
                words[0] == "ERR" -> KeyResult.Error(R.string.key_exchange_error, words.drop(1).joinToString(" "))
                else -> null
            }
        } catch (e: IOException) {
            // The exception message fills the error text and may be null.
            KeyResult.Error(R.string.key_exchange_error, e.message)
        } finally {
            connection.close()
        }
    }

    private fun startOta() {
        // The dialog comes first; an older manager is destroyed, so only one BLE link exists.
        showProgressDialog(getString(R.string.title_ota))
        bleManager?.destroy()
        bleManager = BleRelayManager(this, this).also { it.startScan() }
    }

    /**
     * The OTA update runs once the settings screen's own link to the paired board is up.
     */
    override fun onStatusChanged(status: BleStatus) {
        // Statuses that arrive after bleManager was cleared are dropped.
        val manager = bleManager ?: return
        when (status) {
            BleStatus.Connected -> {
                val ota = OtaManager(this, manager)
                ota.loadFirmware()
                lifecycleScope.launch {
                    ota.performOta(OtaCallbackAdapter(this@SettingsActivity))
                    // The link is dropped once performOta returns, whatever the outcome.
                    manager.destroy()
                    bleManager = null
                }
            }
            // The manager already scans again after a wrong board or a lost link, and a failed
            // command does not end the update.
            BleStatus.Scanning, BleStatus.Connecting, BleStatus.Disconnected, BleStatus.WrongDevice,
            BleStatus.CommError -> Unit
            else -> {
                manager.destroy()
                bleManager = null
                showOtaError(status.name)
            }
        }
    }

    /**
     * The version is not used on this screen.
     */
    override fun onFirmwareVersion(espVersion: String, appVersion: String) = Unit
}
