/*
 * Relays flasher progress into the activity's progress dialog, switching each update to the main
 * thread through the activity's lifecycle scope.
 */
package nl.aldator.sylda

import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class FlashProgressCallback(private val activity: SettingsActivity) : EspFlasher.FlashCallback {
    override fun onProgress(percent: Int, message: String) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // Updates are silently dropped when no dialog is showing or a view is missing.
            activity.progressDialog?.let { dialog ->
                dialog.findViewById<ProgressBar>(R.id.progressBar)?.progress = percent
                dialog.findViewById<TextView>(R.id.message)?.text = message
            }
        }
    }
}
