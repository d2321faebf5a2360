package nl.aldator.sylda

import android.util.Log
import org.dkaukov.esp32.core.EspFlasherApi

/**
 * The flasher library's progress callback. It only logs: EspFlasher reports progress to the
 * screen through its own FlashCallback.
 */
class DoFlashApiCallback : EspFlasherApi.ProgressCallback {
    companion object {
        private const val TAG = "DoFlashApiCallback"
    }

    override fun onProgress(percent: Float) {
        Log.d(TAG, "Flash progress: $percent%")
    }

    override fun onInfo(message: String) {
        Log.i(TAG, message)
    }
}
