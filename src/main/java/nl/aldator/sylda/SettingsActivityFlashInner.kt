package nl.aldator.sylda

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import android.widget.Toast
import java.util.concurrent.CancellationException

// Flashes the ESP via flashDevice, then waits for its reboot before moving on to key exchange.
suspend fun SettingsActivity.flashInner(
    flasher: EspFlasher,
    usbManager: UsbManager,
    device: UsbDevice,
    progressCallback: EspFlasher.FlashCallback
) {
    try {
        flasher.flashDevice(usbManager, device, progressCallback)

        // Transition to reboot wait
        if (!isFinishing && !isDestroyed) {
            expectingReboot = true
            currentAction = UsbAction.EXCHANGE_KEY

            // Cleared so FlashProgressCallback no longer finds a dialog to update once the waiting
            // dialog is shown.
            progressDialog?.dismiss()
            progressDialog = null

            // Show waiting-for-reboot dialog
            showWaitingDialog(
                title = getString(R.string.title_firmware_flash),
                message = getString(R.string.msg_env_waiting_reboot)
            )

            // Give up waiting for the reboot after 15 seconds
            rebootTimeoutRunnable = Runnable {
                cleanupAction()
            }
            // 15000 ms gives the reboot a 15-second window. The runnable is kept in a field so the
            // same reference is available to remove it.
            rebootTimeoutHandler.postDelayed(rebootTimeoutRunnable!!, 15000L)
        }
    } catch (e: CancellationException) {
        cleanupAction()
        // Rethrown so cancellation still reaches the coroutine. This clause must stay before the
        // generic Exception catch, which would otherwise swallow it and show a failure toast.
        throw e
    } catch (e: Exception) {
        Log.e("SettingsActivity", "Flash inner error", e)
        progressDialog?.dismiss()
        progressDialog = null
        Toast.makeText(this, getString(R.string.flash_failed, e.message), Toast.LENGTH_LONG).show()
        cleanupAction()
    }
}
