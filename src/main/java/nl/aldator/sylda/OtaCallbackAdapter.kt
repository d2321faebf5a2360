/*
 * Each callback switches to the main thread through the activity's lifecycle scope, so callers on
 * any thread only reach views there, and the work is cancelled once that lifecycle is destroyed.
 * Progress writes straight into the activity's current dialog views, while completion and errors
 * go to the activity's own display methods.
 */
package nl.aldator.sylda

import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Adapts [OtaManager.OtaCallback] progress/complete/error into UI updates on the Main dispatcher
 * (progress dialog) launched from an activity's [lifecycleScope].
 */
class OtaCallbackAdapter(private val activity: SettingsActivity) : OtaManager.OtaCallback {
    override fun onProgress(percent: Int, message: String) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            // If no dialog is showing, the update is dropped rather than queued.
            val dialog = activity.progressDialog ?: return@launch
            val progressBar = dialog.findViewById<ProgressBar>(R.id.progressBar)
            val messageView = dialog.findViewById<TextView>(R.id.message)
            progressBar?.progress = percent
            messageView?.text = message
        }
    }

    override fun onComplete() {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.showOtaComplete()
        }
    }

    override fun onError(message: String) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            activity.showOtaError(message)
        }
    }
}
