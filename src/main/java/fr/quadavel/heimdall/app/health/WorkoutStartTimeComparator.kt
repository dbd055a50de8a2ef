package fr.quadavel.heimdall.app.health

/** Sorts WorkoutEntry by exercise start time. */
internal class WorkoutStartTimeComparator : Comparator<WorkoutEntry> {
    /**
     * Ascending, so the earliest start comes first; equal start times compare as zero.
     */
    override fun compare(a: WorkoutEntry, b: WorkoutEntry) =
        compareValues(a.rec.startTime, b.rec.startTime)
}
