package fr.quadavel.heimdall.app.health

import androidx.health.connect.client.records.ExerciseSessionRecord

/** Exercise session read from Health Connect, with its data origin. */
internal data class WorkoutEntry(
    val rec: ExerciseSessionRecord,
    val origin: String,
    val isSamsung: Boolean,
)
