/*
 * Checks the main screen against a board on the air: the status at start and relay buttons that
 * follow a touch hold. It also covers the HMAC key and sequence rules, the path from a wrong board
 * to a retry, denied permissions and the firmware update hint.
 */
package nl.aldator.sylda

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import nl.aldator.sylda.board.UsbBoard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    private fun MainActivity.hold(buttonId: Int, vararg actions: Int) = actions.forEach {
        // Each touch is a fresh event at (0, 0); only the action differs between calls.
        findViewById<Button>(buttonId).dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0))
    }

    @Test
    fun startWithoutKeyOrBluetoothSaysSo() {
        // The board is on the air, but without a stored key NoKey is reported before any scan.
        board()
        assertEquals(app.getString(R.string.status_no_key), launchMain().get().text(R.id.statusText))
        pairApp()
        // With the key stored and Bluetooth off, the status becomes BluetoothDisabled instead.
        shadowOf(adapter).setEnabled(false)
        assertEquals(app.getString(R.string.status_bluetooth_disabled), launchMain().get().text(R.id.statusText))
    }

    @Test
    fun relay1FollowsTheHold() {
        pairApp()
        val board = board()
        val main = launchMain().get()
        assertEquals(app.getString(R.string.status_connected), main.text(R.id.statusText))
        main.hold(R.id.relay1Button, MotionEvent.ACTION_DOWN)
        assertTrue(board.relays[0])
        main.hold(R.id.relay1Button, MotionEvent.ACTION_UP)
        assertFalse(board.relays[0])
        // CANCEL releases the relay like UP.
        main.hold(R.id.relay1Button, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL)
        assertFalse(board.relays[0])
    }

    @Test
    fun relay2FollowsTheHold() {
        pairApp()
        val board = board()
        val main = launchMain().get()
        main.hold(R.id.relay2Button, MotionEvent.ACTION_DOWN)
        // Relay 2 must switch on alone, leaving relay 1 off.
        assertTrue(board.relays[1] && !board.relays[0])
        main.hold(R.id.relay2Button, MotionEvent.ACTION_UP)
        assertFalse(board.relays[1])
    }

    @Test
    fun boardIgnoresCommandsSignedWithAnotherKey() {
        // The app signs with a different random key than the board holds.
        pairApp(appKey = UsbBoard.randomKey())
        val board = board()
        launchMain().get().hold(R.id.relay1Button, MotionEvent.ACTION_DOWN)
        assertFalse(board.relays[0])
    }

    @Test
    fun sequenceCounterWrapsAtSeqMax() {
        pairApp()
        // The stored SEQ_MAX - 1 makes the next command carry sequence 0, which the board must
        // still accept.
        prefs.edit().putInt(PrefsHelper.PREF_SEQ, PrefsHelper.SEQ_MAX - 1).commit()
        val board = board()
        launchMain().get().hold(R.id.relay1Button, MotionEvent.ACTION_DOWN)
        assertTrue(board.relays[0])
        assertEquals(0, prefs.getInt(PrefsHelper.PREF_SEQ, -1))
    }

    @Test
    fun wrongBoardThenNoBoardThenRetryFindsThePairedBoard() {
        pairApp()
        board(uuid = "another-board")
        val main = launchMain().get()
        assertEquals(app.getString(R.string.status_wrong_device), main.text(R.id.statusText))
        // Ten seconds of idle let the quiet rescan time out, which turns relay 1 into the retry
        // button.
        idle(10_000)
        assertEquals(app.getString(R.string.button_retry_scan), main.text(R.id.relay1Button))
        assertFalse(main.findViewById<View>(R.id.relay2Button).isEnabled)
        // A new address, because the first one now sits in triedAddresses.
        board(address = "24:0A:C4:00:00:02")
        main.findViewById<View>(R.id.relay1Button).performClick()
        idle()
        assertEquals(app.getString(R.string.status_connected), main.text(R.id.statusText))
    }

    @Test
    fun deniedPermissionsShowTheStatusThatOpensTheAppSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val main = launchMain().get()
        val request = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(app.getString(R.string.status_permissions_denied), main.text(R.id.statusText))
        main.findViewById<View>(R.id.statusText).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.action)
        assertEquals("package:nl.aldator.sylda", intent.dataString)
    }

    @Test
    fun otherBoardFirmwareOpensTheSettings() {
        pairApp()
        // A board version other than "17", the default in the other tests.
        board(version = "16")
        val main = launchMain().get()
        assertEquals(app.getString(R.string.ota_update_available), ShadowToast.getTextOfLatestToast())
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
