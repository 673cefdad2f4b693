/*
 * Checks that listening time flows from playback into stored daily totals and on into the stats
 * screen and the evening reminder. The first test runs a full root on a clock the test moves by
 * hand. It ticks the controller and meter itself, waits for the repository's listening rows, and
 * feeds them through ListeningStats and StatsView. The second test drives a ListeningMeter on its
 * own, with a UTC zone and a sink that records each written day and amount. This lets it trace the
 * midnight split, gap skipping and chunked writes exactly.
 */
package galvinix.app.stats

import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StatsJobTest {

    @Test
    fun `listening time is counted while the player plays and shown against the goals`(@TempDir dir: File) = runBlocking {
        // 12:02 UTC: ten minutes from here stay on one day in every zone.
        var now = Instant.parse("2024-05-15T12:02:00Z").toEpochMilli()
        // The lambda is the root's clock, so time moves only when the test changes `now`, never by
        // sleeping.
        Galvinix(File(dir, "data")) { now }.use { app ->
            val (dune) = MadeBooks.store(app, File(dir, "books"), listOf(MadeBooks.DUNE))
            // The goals come back as 30 and 120 minutes: the view shows "Goal 30 min" and "Goal 2
            // h", and the reminder gives 30 − 10 = 20 and 120 − 10 = 110 minutes left.
            app.settings.updatePrefs { it.copy(dailyGoalMin = Goals.daily(28), weeklyGoalMin = Goals.weekly(100)) }
            app.onMain { app.controller.load(BookRef(LibraryId.LOCAL, dune), autoPlay = true) }
            // Ticking starts only once the state shows playing, so the first tick already counts
            // as listening.
            withTimeout(5_000) { app.controller.state.first { it.isPlaying } }
            // What the root's ticker does each second, here every ten.
            suspend fun tick() = app.onMain { app.controller.tick(); app.meter.tick(app.controller.state.value.isPlaying) }
            tick()
            // Sixty ticks of 10 s give 600,000 ms, the total the query below waits for.
            repeat(60) { now += 10_000; tick() }
            app.onMain { app.controller.pause() }
            // This tick passes isPlaying = false, which ends the count and writes what is pending.
            tick()
            // Writes can land after the flow first emits, so this waits for the rows to add up to
            // 600,000 ms, all under this root's device id.
            val rows = withTimeout(5_000) { app.repository.listening().first { r -> r.sumOf { it.ms } == 600_000L && r.all { it.deviceId == app.deviceId } } }

            val prefs = app.settings.prefs
            // The same system zone the start instant was chosen for, so all ten minutes fall on
            // this date.
            val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
            val stats = ListeningStats.of(rows, today, prefs.dailyGoalMin, prefs.weeklyGoalMin)
            val view = StatsView.of(stats, app.texts, Locale.ENGLISH)
            assertEquals(listOf("10 min", "Goal 30 min", "Goal 2 h", "May 2024 10 min"),
                listOf(view.week, view.todayGoal, view.weekGoal, view.months[0].let { "${it.label} ${it.text}" }))

            // The root's check at 21:00 shows the reminder, once that day.
            now = today.atTime(21, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            assertEquals("20 min left for today's goal · 1 h 50 min left for this week's goal", app.remindIfDue())
            assertNull(app.remindIfDue())
        }
    }

    @Test
    fun `the meter splits time at midnight, counts nothing over a gap and writes in chunks`() {
        // Five seconds before midnight UTC, so the first counted interval spans two days.
        var now = Instant.parse("2024-03-09T23:59:55Z").toEpochMilli()
        val written = mutableListOf<Pair<String, Long>>()
        // A fixed UTC zone keeps the day split at 00:00 no matter where the test runs.
        val meter = ListeningMeter({ now }, { ZoneOffset.UTC }) { day, ms -> written += day.toString() to ms }
        fun tick(ms: Long, playing: Boolean = true) { now += ms; meter.tick(playing) }
        tick(0)
        tick(10_000)
        // Trace so far: 5 s counted on 03-09 and 5 s on 03-10; this 16 s interval is not counted.
        tick(16_000) // too long since the last tick
        assertEquals(emptyList<Pair<String, Long>>(), written)
        tick(4_000) // 30 s since the start: written
        // Only the 4 s after the gap is added, so 03-10 holds 5 + 4 = 9 s, and the write is
        // triggered by 30 s of clock time, not 30 s counted.
        assertEquals(listOf("2024-03-09" to 5_000L, "2024-03-10" to 9_000L), written)
        tick(2_000)
        tick(1_000, playing = false) // stops the count and writes
        tick(5_000)
        meter.flush()
        // Only the 2 s tick is written: the interval ending in the not-playing tick is not
        // counted, and neither the paused 5 s nor the flush adds a row.
        assertEquals(listOf("2024-03-10" to 2_000L), written.drop(2))
    }
}
