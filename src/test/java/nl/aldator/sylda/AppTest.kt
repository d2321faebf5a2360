/*
 * Shared setup for the Robolectric tests: Bluetooth on with its permissions granted, a random UUID
 * and key, and helpers to pair the app, put a board on the air, launch screens and run the main
 * looper. Tests pair with pairApp, add boards with board, then drive activities and wait with idle
 * or waitUntil.
 */
package nl.aldator.sylda

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import java.time.Duration
import java.util.UUID
import nl.aldator.sylda.board.BleBoard
import nl.aldator.sylda.board.UsbBoard
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

/**
 * The app as it starts, with Bluetooth on and permitted, and one board's UUID and key.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()!!
    val prefs = PrefsHelper.getPrefs(app)
    val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter!!
    /**
     * JUnit makes a new instance for each test method, so every test gets a fresh UUID and key.
     */
    val uuid = UUID.randomUUID().toString()
    val key = UsbBoard.randomKey()

    @Before
    fun bluetoothOn() {
        // AppCompat keeps earlier tests' activities in a static set, and a theme change would recreate them.
        ReflectionHelpers.getStaticField<MutableCollection<*>>(AppCompatDelegate::class.java, "sActivityDelegates").clear()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
    }

    fun pairApp(appKey: String = key) =
        prefs.edit().putString(PrefsHelper.PREF_UUID, uuid).putString(PrefsHelper.PREF_KEY, appKey).commit()

    /**
     * Boards advertise at this address by default; a second board needs another address.
     */
    fun board(address: String = "24:0A:C4:00:00:01", uuid: String = this.uuid, version: String = "17") =
        BleBoard(address, uuid, key, version).also { it.advertise() }

    fun launchMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }

    fun openSettings(main: MainActivity): ActivityController<SettingsActivity> {
        main.findViewById<View>(R.id.settingsButton).performClick()
        // Builds the settings screen from the intent the click started, as the app would open it.
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup()
    }

    fun SettingsActivity.choose(groupId: Int, tag: String) =
        findViewById<RadioGroup>(groupId).findViewWithTag<View>(tag).performClick()

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * idleFor moves the looper clock on, so a delayed post such as the 10 s scan timeout runs only
     * when a test idles that long.
     */
    fun idle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Runs the main looper in step with real time, for the work on Dispatchers.IO.
     */
    fun waitUntil(done: () -> Boolean) {
        // Gives up after 30 s of real time; the assertions that follow decide the outcome.
        val end = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < end) {
            idle(10)
            Thread.sleep(10)
        }
    }
}
