/*
 * Accumulates counters, error and warning messages, and per-type breakdowns for one sync in a
 * mutable report. The report renders a breakdown as a compact text suffix with formatBreakdown, or
 * serializes all its fields to JSON with toJson. A DataBreakdown maps each type name to a pair of
 * (inserted, skipped) counts.
 */
package fr.quadavel.heimdall.app.health

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Granular per-type breakdown of what was synced.
 * Key = metric/workout type, Value = (inserted, skipped)
 */
typealias DataBreakdown = Map<String, Pair<Int, Int>>

/**
 * Counters, errors and warnings collected during a sync, serializable with [toJson].
 */
data class SyncReport(
    var metricsTotal: Int = 0,
    var metricsInserted: Int = 0,
    var metricsSkipped: Int = 0,
    var workoutsTotal: Int = 0,
    var workoutsInserted: Int = 0,
    var workoutsCleaned: Int = 0,
    var sleepTotal: Int = 0,
    var sleepInserted: Int = 0,
    var fullResync: Boolean = false,
    val errors: MutableList<String> = mutableListOf(),
    val warnings: MutableList<String> = mutableListOf(),
    var metricsBreakdown: DataBreakdown = emptyMap(),
    var workoutsBreakdown: DataBreakdown = emptyMap(),
) {
    /** Human-readable breakdown line: " [steps:+64917/12skip hrtest:+1677]", or "" when nothing was synced */
    fun formatBreakdown(bd: DataBreakdown): String {
        // An empty map yields no brackets at all, so the result can be appended directly to a log
        // line.
        if (bd.isEmpty()) return ""
        val parts = bd.entries
            .filter { it.value.first > 0 || it.value.second > 0 }
            .map { (k, v) ->
                val abbr = k.replace("_", "").take(6)
                // The key loses its underscores and is cut to six characters. For example,
                // "heart_rate" with (10, 2) gives "heartr:+10/2skip", while (10, 0) gives
                // "heartr:+10".
                if (v.second > 0) "$abbr:+${v.first}/${v.second}skip" else "$abbr:+${v.first}"
            }
        // Entries whose inserted and skipped counts are both zero were filtered out above, so a
        // map holding only zero pairs also returns an empty string.
        if (parts.isEmpty()) return ""
        return " [" + parts.joinToString(" ") + "]"
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put("full_resync", fullResync)
        put("metrics_total", metricsTotal)
        put("metrics_inserted", metricsInserted)
        put("metrics_skipped", metricsSkipped)
        put("workouts_total", workoutsTotal)
        put("workouts_inserted", workoutsInserted)
        put("workouts_cleaned", workoutsCleaned)
        put("sleep_total", sleepTotal)
        put("sleep_inserted", sleepInserted)
        put("warnings", JSONArray(warnings))
        put("errors", JSONArray(errors))
        // Each type becomes a nested object, such as {"steps":{"inserted":64917,"skipped":12}}.
        // Unlike formatBreakdown, entries with zero counts are kept here.
        put("metrics_breakdown", JSONObject().apply {
            metricsBreakdown.forEach { (k, v) ->
                put(k, JSONObject().apply {
                    put("inserted", v.first)
                    put("skipped", v.second)
                })
            }
        })
        put("workouts_breakdown", JSONObject().apply {
            workoutsBreakdown.forEach { (k, v) ->
                put(k, JSONObject().apply {
                    put("inserted", v.first)
                    put("skipped", v.second)
                })
            }
        })
    }
}
