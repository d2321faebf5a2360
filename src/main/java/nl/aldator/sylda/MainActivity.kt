/*
 * Drives a two-button relay screen over BLE. Holding a button sends one command value through
 * BleRelayManager on press and another on release. Status callbacks from the same manager update
 * the status line and enable, disable or repurpose the buttons. onResume checks the theme, then
 * permissions, then the connection before it schedules a delayed scan on the shared main-thread
 * handler; onPause and onDestroy clear those pending scans. Returning from SettingsActivity with
 * result code 100 resets the manager and rescans, and a firmware version that differs from the app
 * version opens settings.
 */
package nl.aldator.sylda

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle

class MainActivity : AppCompatActivity(), BleCallbacks {

    private lateinit var manager: BleRelayManager
    private lateinit var statusText: TextView
    private lateinit var relay1Button: Button
    private lateinit var relay2Button: Button

    /**
     * Makes sure the runtime permission request is made at most once until it is reset. A denial
     * or a settings result of 100 resets it, so the next onResume asks again.
     */
    private var triedPermissions = false
    /**
     * Posts delayed scans on the main looper; onPause and onDestroy remove every pending callback,
     * so a scan posted just before pausing never runs.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var lastTheme: String? = null

    companion object {
        private const val REQUEST_SETTINGS = 1
        private const val ON_RESUME_SCAN_DELAY_MS = 300L
        private const val POST_SETTINGS_RESCAN_MS = 500L // small delay after returning from settings before scanning
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Remember the theme preference so onResume can recreate the activity when it changes
        val prefs = PrefsHelper.getPrefs(this)
        // A missing preference counts as "system", the same default onResume uses, so an unset
        // theme never triggers a recreate.
        lastTheme = prefs.getString(PrefsHelper.PREF_THEME, "system") ?: "system"
        PrefsHelper.applyTheme(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The activity is passed both as the context and as the BleCallbacks receiver, so status
        // and firmware callbacks land in the overrides below.
        manager = BleRelayManager(this, this)
        manager.setAppVersion("17")

        statusText = findViewById(R.id.statusText)
        relay1Button = findViewById(R.id.relay1Button)
        relay2Button = findViewById(R.id.relay2Button)

        // Both the container and the icon start settings with REQUEST_SETTINGS, so
        // onActivityResult handles either entry point the same way.
        findViewById<View>(R.id.settingsContainer).setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivityForResult(intent, REQUEST_SETTINGS)
        }
        findViewById<ImageButton>(R.id.settingsButton).setOnClickListener {
            val intent = Intent(this, SettingsActivity::class.java)
            startActivityForResult(intent, REQUEST_SETTINGS)
        }

        setupRelay1Button()
        setupRelay2Button()
        // The buttons start enabled before any connection exists; a Disconnected status disables
        // them until Connected re-enables them.
        relay1Button.isEnabled = true
        relay2Button.isEnabled = true
    }

    private fun setupRelay1Button() {
        // DeviceNotFound installs a retry click listener here and removes the touch listener; this
        // setup undoes both.
        relay1Button.setOnClickListener(null) // remove any previous click listener
        loadButtonLabel(relay1Button, PrefsHelper.PREF_LABEL1, R.string.button_hold)

        val inactiveColor = Color.rgb(224, 224, 224)
        val activeColor = ContextCompat.getColor(this, R.color.colorAccent)

        relay1Button.backgroundTintList = null
        relay1Button.setBackgroundColor(inactiveColor)
        relay1Button.setTextColor(Color.BLACK)

        // Gives hold-to-activate behaviour: pressing sends 1 and releasing or cancelling sends 0.
        // Cancel is treated as a release so an interrupted gesture still sends 0. Returning true
        // consumes DOWN/UP, so no click is performed; other actions such as MOVE return false.
        relay1Button.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    manager.sendRelayCommand(1)
                    relay1Button.setBackgroundColor(activeColor)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    manager.sendRelayCommand(0)
                    relay1Button.setBackgroundColor(inactiveColor)
                    true
                }
                else -> false
            }
        }
    }

    private fun setupRelay2Button() {
        relay2Button.setOnClickListener(null)
        loadButtonLabel(relay2Button, PrefsHelper.PREF_LABEL2, R.string.button_hold)

        val inactiveColor = Color.rgb(224, 224, 224)
        val activeColor = ContextCompat.getColor(this, R.color.colorAccent)

        relay2Button.backgroundTintList = null
        relay2Button.setBackgroundColor(inactiveColor)
        relay2Button.setTextColor(Color.BLACK)

        // The same hold pattern as relay 1, but it sends 2 on press and 3 on release or cancel.
        relay2Button.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    manager.sendRelayCommand(2)
                    relay2Button.setBackgroundColor(activeColor)
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    manager.sendRelayCommand(3)
                    relay2Button.setBackgroundColor(inactiveColor)
                    true
                }
                else -> false
            }
        }
    }

    private fun loadButtonLabel(button: Button, prefKey: String, fallbackResId: Int) {
        val prefs = PrefsHelper.getPrefs(this)
        // The label is trimmed before the empty check, so a whitespace-only value such as "  "
        // becomes "" and falls back to the resource string.
        val label = prefs.getString(prefKey, "")?.trim()
        button.text = if (label.isNullOrEmpty()) getString(fallbackResId) else label
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 100 triggers a reset; any other result, such as returning with back,
        // leaves the connection alone. Disconnect comes first, then the tried addresses are
        // cleared and the keys reloaded, so the scan 500 ms later starts from a clean state with
        // the new keys.
        if (requestCode == REQUEST_SETTINGS && resultCode == 100) {
            triedPermissions = false
            manager.disconnect()
            manager.resetTriedAddresses()
            manager.updateKeys()
            handler.postDelayed({ manager.startScan() }, POST_SETTINGS_RESCAN_MS)
        }
    }

    override fun onResume() {
        super.onResume()
        // Recreate the activity when the theme preference has changed
        val prefs = PrefsHelper.getPrefs(this)
        val currentTheme = prefs.getString(PrefsHelper.PREF_THEME, "system") ?: "system"
        // lastTheme is updated before recreate() and the method returns, so none of the scan logic
        // runs on an activity that is being rebuilt.
        if (currentTheme != lastTheme) {
            lastTheme = currentTheme
            recreate()
            return
        }

        // Labels are reloaded on every resume because settings may have changed them.
        loadButtonLabel(relay1Button, PrefsHelper.PREF_LABEL1, R.string.button_hold)
        loadButtonLabel(relay2Button, PrefsHelper.PREF_LABEL2, R.string.button_hold)
        // Without permissions nothing is scheduled. The scan starts from
        // onRequestPermissionsResult when every permission is granted.
        if (!manager.hasPermissions()) {
            if (!triedPermissions) {
                triedPermissions = true
                // The request reuses REQUEST_SETTINGS as its code, and onRequestPermissionsResult
                // matches on that same value.
                ActivityCompat.requestPermissions(
                    this,
                    manager.getRequiredPermissions(),
                    REQUEST_SETTINGS
                )
            }
            return
        }
        // Tried addresses are cleared only when not connected, so each resume scan can try every
        // address again after the 300 ms delay.
        if (!manager.isConnected()) {
            manager.resetTriedAddresses()
            handler.postDelayed({ manager.startScan() }, ON_RESUME_SCAN_DELAY_MS)
        }
    }

    override fun onPause() {
        super.onPause()
        // A null token removes all callbacks and messages, including a scan still waiting from
        // onResume or onActivityResult.
        handler.removeCallbacksAndMessages(null)
        manager.stopScan()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_SETTINGS -> {
                // The scan starts only if every requested permission was granted.
                val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (granted) {
                    manager.startScan()
                } else {
                    // Clearing the flag lets the next onResume ask again, and the denial is shown
                    // through the same status handler that the manager uses.
                    triedPermissions = false
                    onStatusChanged(BleStatus.PermissionsDenied)
                }
            }
        }
    }

    override fun onStatusChanged(status: BleStatus) {
        when (status) {
            BleStatus.Connected -> {
                statusText.text = getString(R.string.status_connected)
                // Re-running setup restores the hold listeners and labels that DeviceNotFound
                // replaced.
                setupRelay1Button()
                setupRelay2Button()
                relay1Button.isEnabled = true
                relay2Button.isEnabled = true
            }
            BleStatus.Disconnected -> {
                statusText.text = getString(R.string.status_connecting)
                relay1Button.isEnabled = false
                relay2Button.isEnabled = false
            }
            BleStatus.Scanning -> statusText.text = getString(R.string.status_scanning)
            BleStatus.Connecting -> statusText.text = getString(R.string.status_connecting)
            BleStatus.NoKey -> statusText.text = getString(R.string.status_no_key)
            BleStatus.WrongDevice -> statusText.text = getString(R.string.status_wrong_device)
            BleStatus.ServiceNotFound -> statusText.text = getString(R.string.status_service_not_found)
            BleStatus.ServiceError -> statusText.text = getString(R.string.status_service_error)
            BleStatus.CommError -> statusText.text = getString(R.string.status_comm_error)
            BleStatus.BluetoothDisabled -> statusText.text = getString(R.string.status_bluetooth_disabled)
            BleStatus.DeviceNotFound -> {
                // No device found: relay 1 turns into a retry-scan button, relay 2 is disabled
                relay1Button.setOnTouchListener(null)
                relay2Button.setOnTouchListener(null)
                relay1Button.setOnClickListener(null)
                relay2Button.setOnClickListener(null)
                loadButtonLabel(relay1Button, PrefsHelper.PREF_LABEL1, R.string.button_retry_scan)
                loadButtonLabel(relay2Button, PrefsHelper.PREF_LABEL2, R.string.button_hold)
                relay1Button.isEnabled = true
                relay2Button.isEnabled = false
                relay1Button.setOnClickListener {
                    setupRelay1Button()
                    setupRelay2Button()
                    manager.startScan()
                }
            }
            BleStatus.PermissionsDenied -> {
                statusText.text = getString(R.string.status_permissions_denied)
                // The status line becomes a link to this app's system details page, where the user
                // can grant the denied permissions.
                statusText.setOnClickListener {
                    val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", packageName, null)
                    }
                    startActivity(intent)
                }
                relay1Button.isEnabled = false
                relay2Button.isEnabled = false
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        // Called after super.onDestroy and after the handler is cleared, so no delayed startScan
        // can reach a destroyed manager.
        manager.destroy()
    }

    override fun onFirmwareVersion(espVersion: String, appVersion: String) {
        // The work runs on the UI thread and is skipped unless the activity is resumed and not
        // finishing. For example, espVersion "16" with appVersion "17" shows the toast and opens
        // settings; an empty espVersion or equal versions do nothing.
        runOnUiThread {
            if (!isFinishing && !isDestroyed && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                if (espVersion.isNotEmpty() && espVersion != appVersion) {
                    Toast.makeText(this, getString(R.string.ota_update_available), Toast.LENGTH_SHORT).show()
                    startActivityForResult(Intent(this, SettingsActivity::class.java), REQUEST_SETTINGS)
                }
            }
        }
    }
}
