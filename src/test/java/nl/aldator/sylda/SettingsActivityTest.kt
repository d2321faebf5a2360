/*
 * Drives the settings screen: theme and labels carried over to the main screen, and the USB flash
 * with key exchange against a UsbBoard. It also covers both answers to a key conflict, a device
 * without a CDC data interface, and BLE OTA through success, a lost chunk and a failed hash check.
 * toastAfter and waitUntil let the work on Dispatchers.IO finish in real time.
 */
package nl.aldator.sylda

import android.content.DialogInterface
import android.content.res.Configuration
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import nl.aldator.sylda.board.UsbBoard
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsActivityTest : AppTest() {
    private fun settingsWith(transport: String): SettingsActivity {
        // Stored before the activity is built; the firmware button reads it on each click.
        PrefsHelper.setTransportMode(app, transport)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun SettingsActivity.updateFirmware() = findViewById<View>(R.id.firmwareButton).performClick()

    private fun toastAfter(done: () -> Boolean = { false }): String? {
        // Returns as soon as done() holds or any toast appears, or after waitUntil's 30 s,
        // possibly with null.
        waitUntil { done() || ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun darkThemeRecreatesTheMainScreenInNightMode() {
        val controller = launchMain()
        val main = controller.get()
        val settings = openSettings(main)
        settings.get().choose(R.id.themeGroup, "dark")
        // The main screen is recreated on resume, so it must be a new instance in night mode.
        settings.pause().stop().destroy()
        controller.pause().resume()
        idle()
        assertNotSame(main, controller.get())
        assertEquals(Configuration.UI_MODE_NIGHT_YES, controller.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
    }

    @Test
    fun relayLabelsShowOnTheMainScreenAndBlankFallsBack() {
        val controller = launchMain()
        val settings = openSettings(controller.get())
        settings.get().findViewById<EditText>(R.id.label1Edit).setText("Poort")
        // A label of only spaces falls back to the button_hold text.
        settings.get().findViewById<EditText>(R.id.label2Edit).setText("  ")
        settings.pause()
        controller.pause().resume()
        assertEquals("Poort", controller.get().text(R.id.relay1Button))
        assertEquals(app.getString(R.string.button_hold), controller.get().text(R.id.relay2Button))
    }

    @Test
    fun usbFlashWritesTheClientImagesAndKeyExchangePairsTheApp() {
        // The board on USB and the one on the air share the test's UUID and key, so the main
        // screen reconnects after pairing.
        val usbBoard = UsbBoard(uuid, key).also { it.attach() }
        board()
        PrefsHelper.setServerUuid(app, "server-1")
        val main = launchMain().get()
        val settings = openSettings(main).get()
        assertTrue(settings.text(R.id.serverUuidText).contains("server-1"))
        // Client mode selects the client images and fills the client UUID slot.
        settings.choose(R.id.deviceModeGroup, "client")
        settings.choose(R.id.transportGroup, "usb")
        settings.updateFirmware()
        val dialog = settings.progressDialog!!
        // The settings screen finishes itself once the key exchange is done.
        waitUntil { settings.isFinishing }
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.progressBar)!!.progress)
        // The four flash offsets, each holding the matching client image.
        for ((address, name) in listOf(0x0 to "bootloader", 0x8000 to "partitions", 0xE000 to "boot_app0", 0x10000 to "firmware")) {
            assertArrayEquals(app.assets.open("firmware/client/$name.bin").readBytes(), usbBoard.flash[address])
        }
        assertEquals(uuid, PrefsHelper.getClientUuid(app))
        assertEquals(key, prefs.getString(PrefsHelper.PREF_KEY, null))
        assertEquals(100, shadowOf(settings).resultCode)
        // Hands result code 100 back to the main screen, which must then connect.
        shadowOf(main).receiveResult(settings.intent, 100, null)
        idle()
        assertEquals(app.getString(R.string.status_connected), main.text(R.id.statusText))
    }

    @Test
    fun keyConflictEndsWithOneKeyEitherWay() {
        // Runs once per button, each pass with a fresh random app key that conflicts with the
        // board's.
        for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
            val appKey = UsbBoard.randomKey()
            pairApp(appKey)
            val usbBoard = UsbBoard(uuid, key).also { it.attach() }
            val settings = settingsWith("usb")
            settings.updateFirmware()
            // Waits until the conflict dialog shows a label on the button this pass will press.
            waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.getButton(button)?.text?.isNotEmpty() == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            waitUntil { settings.isFinishing }
            // The positive button keeps the board's key; the negative one puts the app's key on
            // the board.
            assertEquals(if (button == DialogInterface.BUTTON_POSITIVE) key else appKey, usbBoard.keyHex)
            assertEquals(usbBoard.keyHex, prefs.getString(PrefsHelper.PREF_KEY, null))
            assertEquals(uuid, prefs.getString(PrefsHelper.PREF_UUID, null))
        }
    }

    @Test
    fun deviceWithoutCdcDataInterfaceFailsTheFlash() {
        UsbBoard(uuid, key, cdcData = false).attach()
        val settings = settingsWith("usb")
        settings.updateFirmware()
        assertEquals(app.getString(R.string.flash_failed, app.getString(R.string.err_no_cdc)), toastAfter())
        // A failed flash clears the progress dialog.
        assertNull(settings.progressDialog)
    }

    @Test
    fun bleOtaPutsTheFirmwareOnTheBoard() {
        pairApp()
        val board = board()
        val settings = settingsWith("ble")
        settings.updateFirmware()
        val dialog = settings.progressDialog!!
        assertEquals(app.getString(R.string.ota_complete), toastAfter())
        // The progress bar must stand at 100 when the update completes.
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.progressBar)!!.progress)
        assertArrayEquals(app.assets.open("firmware/firmware.bin").readBytes(), board.image)
    }

    @Test
    fun lateAckOfTheChunkBeforeDoesNotConfirmTheNext() {
        pairApp()
        // Even with lostChunk set, the board must end up with the same image.
        val board = board().apply { lostChunk = 1 }
        settingsWith("ble").updateFirmware()
        assertEquals(app.getString(R.string.ota_complete), toastAfter())
        assertArrayEquals(app.assets.open("firmware/firmware.bin").readBytes(), board.image)
    }

    @Test
    fun failedHashCheckEndsInTheOtaFailedToast() {
        pairApp()
        board().failHashCheck = true
        val settings = settingsWith("ble")
        settings.updateFirmware()
        assertEquals(app.getString(R.string.ota_failed, "OTA mislukt: ESP SHA256 verificatie fout"), toastAfter())
        // A failed OTA leaves no progress dialog behind.
        assertNull(settings.progressDialog)
    }
}
