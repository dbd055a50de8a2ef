package fr.quadavel.heimdall.app.health

/**
 * File-private, so reusing the name TAG elsewhere in this package doesn't clash.
 */
private const val TAG = "HealthSyncManager"
