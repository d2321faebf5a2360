/*
 * Closes out the overwrite command only while the activity is alive, tearing down the progress
 * dialog first so that every outcome ends with cleanupAction.
 */
package nl.aldator.sylda

import android.widget.Toast

// Processes the ESP response to the overwrite command.
// Success → result 100. Error → descriptive toast.
fun SettingsActivity.handleOverwriteResult(result: SettingsActivity.KeyResult?) {
    if (isFinishing || isDestroyed) return
    progressDialog?.dismiss()
    progressDialog = null
    when (result) {
        is SettingsActivity.KeyResult.Success -> {
            cleanupAction()
            setResult(100)
            finish()
        }
        is SettingsActivity.KeyResult.Error -> {
            val errorMsg = if (result.arg != null) getString(result.resId, result.arg) else getString(result.resId)
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show()
            cleanupAction()
        }
        else -> {
            // Reached for null and for Conflict, and both get the generic key-exchange failure
            // text.
            Toast.makeText(this, getString(R.string.key_exchange_failed), Toast.LENGTH_SHORT).show()
            cleanupAction()
        }
    }
}
