package nl.aldator.sylda

import android.content.SharedPreferences
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.widget.Toast

// Processes the ESP response to the key exchange command.
// Success: persist UUID + HMAC key to SharedPreferences, finish with result 100.
// Conflict: delegate to showConflictDialog for user resolution.
// Error: show a descriptive toast and clean up.
fun SettingsActivity.handleKeyExchangeResult(
    result: SettingsActivity.KeyResult?,
    prefs: SharedPreferences,
    usbManager: UsbManager,
    device: UsbDevice,
    appKey: String?
) {
    // Skip if the activity is finishing or already destroyed
    if (isFinishing || isDestroyed) return

    progressDialog?.dismiss()
    progressDialog = null
    when (result) {
        is SettingsActivity.KeyResult.Success -> {
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so they are readable before finish().
            prefs.edit()
                .putString(PrefsHelper.PREF_UUID, result.deviceUuid)
                .putString(PrefsHelper.PREF_KEY, result.hexKey)
                .apply()

            // Any mode other than "server" records the UUID as the client UUID.
            if (PrefsHelper.getDeviceMode(this) == "server") {
                PrefsHelper.setServerUuid(this, result.deviceUuid)
            } else {
                PrefsHelper.setClientUuid(this, result.deviceUuid)
            }
            cleanupAction()
            setResult(100)
            finish()
        }
        is SettingsActivity.KeyResult.Conflict -> {
            // A null appKey is passed on as an empty string.
            showConflictDialog(usbManager, device, result.espUuid, result.espKey, appKey ?: "")
        }
        is SettingsActivity.KeyResult.Error -> {
            // The format argument is optional, so the resource is resolved with or without it.
            val errorMsg = if (result.arg != null) getString(result.resId, result.arg) else getString(result.resId)
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
            cleanupAction()
        }
        null -> {
            Toast.makeText(this, getString(R.string.key_exchange_failed), Toast.LENGTH_SHORT).show()
            cleanupAction()
        }
    }
}
