package nl.aldator.sylda

import android.widget.Toast

// Dismisses the OTA progress dialog and shows an error toast with the given message after a failed OTA update.
fun SettingsActivity.showOtaError(message: String) {
    progressDialog?.dismiss()
    progressDialog = null
    // The message is inserted as the format argument of ota_failed.
    Toast.makeText(this, getString(R.string.ota_failed, message), Toast.LENGTH_LONG).show()
}
