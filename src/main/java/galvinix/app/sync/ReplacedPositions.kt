package galvinix.app.sync

import kotlin.math.abs

// When a merge replaces one of this device's positions, that position is kept as a stop so it
// stays reachable.
object ReplacedPositions {
    // Marker written into stops created here.
    const val DEVICE = ""

    /**
     * Gives one stop per book whose positive position in before differs in merged, unless it is
     * vouched for by received, already marked, or tombstoned.
     */
    fun stops(
        before: List<SyncProgress>,
        merged: SyncState,
        had: List<SyncStop> = emptyList(),
        received: Map<String, Long> = emptyMap(),
    ): List<SyncStop> {
        val now = merged.progress.associateBy { it.bookKey }
        val removed = merged.tombstones.filter { it.kind == "stop" }.mapTo(HashSet()) { it.id }
        // had lets stops not yet in merged count as existing marks.
        val known = (merged.stops + had).groupBy { it.bookKey }
        return before.mapNotNull { prior ->
            val current = now[prior.bookKey] ?: return@mapNotNull null
            if (prior.positionMs <= 0 || prior.positionMs == current.positionMs) return@mapNotNull null
            // Nothing was replaced if the received timestamp matches the old position's update time.
            val claimed = received[prior.bookKey]
            if (claimed != null && claimed == prior.updatedAt) return@mapNotNull null
            val defeated = prior.positionMs
            // A stop within a second of the old position already marks it.
            if ((known[prior.bookKey] ?: emptyList()).any { abs(it.positionMs - defeated) < 1_000 }) return@mapNotNull null
            // A deleted mark is not created again.
            SyncStop(prior.bookKey, defeated, 0, prior.updatedAt, DEVICE, true)
                .takeUnless { it.id in removed }
        }
    }

    /**
     * Empty input returns merged unchanged; otherwise the combined stops pass through
     * StopLimit.keep and content().
     */
    fun added(merged: SyncState, stops: List<SyncStop>): SyncState =
        if (stops.isEmpty()) merged else merged.copy(
            stops = SyncState(stops = StopLimit.keep(merged.stops + stops)).content().stops)
}
