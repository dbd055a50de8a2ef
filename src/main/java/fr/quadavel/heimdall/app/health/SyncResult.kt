package fr.quadavel.heimdall.app.health

/**
 * Result of a sync operation.
 *
 * @param success True if the sync succeeded.
 * @param inserted Number of records inserted.
 * @param skipped Number of records skipped.
 * @param cleaned Number of records cleaned.
 * @param error Error message, or null if none.
 * @param breakdown Per-type breakdown of inserted/skipped
 *   (key = metric/workout type, value = (inserted, skipped)).
 */
data class SyncResult(
    val success: Boolean,
    val inserted: Int = 0,
    val skipped: Int = 0,
    val cleaned: Int = 0,
    val error: String? = null,
    val breakdown: DataBreakdown = emptyMap(),
)
