/*
 * Timing values: a wait in seconds plus backoff delays in milliseconds.
 */
package galvinix.app.share

data class WatchPace(val waitSec: Int = 5, val backoffMs: List<Long> = listOf(2000, 5000, 10000))
