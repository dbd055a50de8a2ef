/*
 * Keeps health sync settings and state in the "heimdall_health_sync" preferences file, one
 * property per key. Every setter applies its own edit, so each write is separate and asynchronous.
 * Getters return defaults when a key is absent: empty strings, a 60-minute interval, 0 timestamps
 * and sync disabled. The activity's bridge writes the settings and JWT; the worker reads them and
 * writes back the timestamps and status.
 */
package fr.quadavel.heimdall.app.health

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences storage for Health Connect sync credentials and state.
 *
 * The API key is stored as plaintext in SharedPreferences (not encrypted).
 */
class HealthSyncPrefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("heimdall_health_sync", Context.MODE_PRIVATE)

    var apiKey: String
        get() = prefs.getString("api_key", "") ?: ""
        set(value) { prefs.edit().putString("api_key", value).apply() }

    var serverUrl: String
        get() = prefs.getString("server_url", "") ?: ""
        set(value) { prefs.edit().putString("server_url", value).apply() }

    var syncIntervalMinutes: Int
        get() = prefs.getInt("sync_interval_minutes", 60)
        set(value) { prefs.edit().putInt("sync_interval_minutes", value).apply() }

    /**
     * 0 means never synced; with lastFullResyncTimestamp at 0, the next run reads the full 30-day
     * window.
     */
    var lastSyncTimestamp: Long
        get() = prefs.getLong("last_sync_timestamp", 0)
        set(value) { prefs.edit().putLong("last_sync_timestamp", value).apply() }

    var lastFullResyncTimestamp: Long
        get() = prefs.getLong("last_full_resync_timestamp", 0)
        set(value) { prefs.edit().putLong("last_full_resync_timestamp", value).apply() }

    /**
     * Holds a JSON string written by HealthSyncWorker, which getHealthSyncStatus hands to the page
     * as it is.
     */
    var lastSyncStatus: String
        get() = prefs.getString("last_sync_status", "") ?: ""
        set(value) { prefs.edit().putString("last_sync_status", value).apply() }

    var enabled: Boolean
        get() = prefs.getBoolean("enabled", false)
        set(value) { prefs.edit().putBoolean("enabled", value).apply() }

    /** Session JWT token. */
    var jwt: String
        get() = prefs.getString("jwt", "") ?: ""
        set(value) { prefs.edit().putString("jwt", value).apply() }
}
