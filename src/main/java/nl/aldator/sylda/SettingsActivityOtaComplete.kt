package nl.aldator.sylda

import android.widget.Toast

// Dismisses the OTA progress dialog and shows the completion toast after a successful OTA update.
fun SettingsActivity.showOtaComplete() {
    // Cleared after dismissing so later null checks skip the closed dialog.
    progressDialog?.dismiss()
    progressDialog = null
    Toast.makeText(this, getString(R.string.ota_complete), Toast.LENGTH_LONG).show()
}
