/*
 * Wraps one private SharedPreferences file that holds the device mode, transport mode, stored
 * UUIDs and theme choice. Every accessor reaches the file through getPrefs. Setters write with
 * apply, which saves asynchronously but updates the in-memory copy at once, so a read right after
 * a set sees the new value.
 */
package nl.aldator.sylda

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

object PrefsHelper {
    private const val TAG = "PrefsHelper"
    const val PREFS_NAME = "relay_prefs"

    const val SEQ_MAX = 1_000_000

    const val PREF_KEY = "hmac_key"
    const val PREF_SEQ = "seq_counter"
    const val PREF_THEME = "theme"
    const val PREF_LABEL1 = "label_relay1"
    const val PREF_LABEL2 = "label_relay2"
    const val PREF_UUID = "device_uuid"
    const val KEY_DEVICE_MODE = "deviceMode"
    const val KEY_SERVER_UUID = "serverUuid"
    const val KEY_CLIENT_UUID = "clientUuid"

    /**
     * Returns "server" when the key is missing; the elvis only satisfies the nullable return type
     * of getString.
     */
    fun getDeviceMode(context: Context): String =
        getPrefs(context).getString(KEY_DEVICE_MODE, "server") ?: "server"

    fun setDeviceMode(context: Context, mode: String) {
        getPrefs(context).edit().putString(KEY_DEVICE_MODE, mode).apply()
    }

    /**
     * Uses a literal key instead of a named constant, and returns "ble" when the key is missing.
     */
    fun getTransportMode(context: Context): String =
        getPrefs(context).getString("transportMode", "ble") ?: "ble"

    fun setTransportMode(context: Context, mode: String) {
        getPrefs(context).edit().putString("transportMode", mode).apply()
    }

    /**
     * Returns null until a value is set.
     */
    fun getServerUuid(context: Context): String? =
        getPrefs(context).getString(KEY_SERVER_UUID, null)

    fun setServerUuid(context: Context, uuid: String) {
        getPrefs(context).edit().putString(KEY_SERVER_UUID, uuid).apply()
    }

    /**
     * Like getServerUuid, this returns null until setClientUuid has run.
     */
    fun getClientUuid(context: Context): String? =
        getPrefs(context).getString(KEY_CLIENT_UUID, null)

    fun setClientUuid(context: Context, uuid: String) {
        getPrefs(context).edit().putString(KEY_CLIENT_UUID, uuid).apply()
    }
    /**
     * Maps the stored theme to a night mode. "light" and "dark" force it off or on, while
     * "system", a missing value or any other string follows the system. It sets the process-wide
     * default, so running activities may be recreated.
     */
    fun applyTheme(context: Context) {
        val mode = getPrefs(context).getString(PREF_THEME, "system")
        val nightMode = when (mode) {
            "light" -> AppCompatDelegate.MODE_NIGHT_NO
            "dark" -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
        AppCompatDelegate.setDefaultNightMode(nightMode)
    }

    /**
     * Fetches the file by name in private mode on every call, so all readers and writers share the
     * same file.
     */
    fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
