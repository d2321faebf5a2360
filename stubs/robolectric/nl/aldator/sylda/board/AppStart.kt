/*
 * The app's start here, with Robolectric as its host (not a test: it asserts nothing). It launches
 * MainActivity as the launcher would, with Bluetooth on, its permissions granted and the board
 * stand-ins present (unpaired), lets it run for two seconds and prints what the screen shows.
 */
package nl.aldator.sylda.board

import android.Manifest
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.widget.TextView
import java.time.Duration
import java.util.UUID
import nl.aldator.sylda.MainActivity
import nl.aldator.sylda.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        val uuid = UUID.randomUUID().toString()
        val key = UsbBoard.randomKey()
        BleBoard("24:0A:C4:00:00:01", uuid, key).advertise()
        UsbBoard(uuid, key).attach()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        println("Status:   " + activity.findViewById<TextView>(R.id.statusText).text)
        println("Relais 1: " + activity.findViewById<TextView>(R.id.relay1Button).text)
        println("Relais 2: " + activity.findViewById<TextView>(R.id.relay2Button).text)
    }
}
