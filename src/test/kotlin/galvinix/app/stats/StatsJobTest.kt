package galvinix.app.stats

import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import galvinix.app.data.ListeningEntity
import java.io.File
import java.time.Instant
import java.time.LocalDate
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
        Galvinix(File(dir, "data")) { now }.use { app ->
            val (dune) = MadeBooks.store(app, File(dir, "books"), listOf(MadeBooks.DUNE))
            app.updatePrefs { it.copy(dailyGoalMin = Goals.daily(28), weeklyGoalMin = Goals.weekly(100)) }
            app.onMain { app.controller.load(BookRef(LibraryId.LOCAL, dune), autoPlay = true) }
            withTimeout(5_000) { app.controller.state.first { it.isPlaying } }
            // What the root's ticker does each second, here every ten.
            suspend fun tick() = app.onMain { app.controller.tick(); app.meter.tick(app.controller.state.value.isPlaying) }
            tick()
            repeat(60) { now += 10_000; tick() }
            now += 60_000 // a gap: nothing counted
            tick()
            app.onMain { app.controller.pause() }
            tick()
            val rows = withTimeout(5_000) { app.repository.listening().first { r -> r.sumOf { it.ms } == 600_000L && r.all { it.deviceId == app.deviceId } } }

            val prefs = app.settings.prefs
            val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
            val stats = ListeningStats.of(rows, today, prefs.dailyGoalMin, prefs.weeklyGoalMin)
            val view = StatsView.of(stats, app.texts, Locale.ENGLISH)
            assertEquals(listOf("10 min", "Goal 30 min", "Goal 2 h", "May 2024 10 min"),
                listOf(view.week, view.todayGoal, view.weekGoal, view.months[0].let { "${it.label} ${it.text}" }))

            val reminder = GoalReminder.due(today.atTime(21, 0), stats, prefs.goalReminder, prefs.goalReminderHour, lastShown = null)!!
            assertEquals("20 min left for today's goal · 1 h 50 min left for this week's goal", GoalReminder.text(reminder, app.texts))
        }
    }

    @Test
    fun `the meter splits time at midnight, counts nothing over a gap and writes in chunks`() {
        var now = Instant.parse("2024-03-09T23:59:55Z").toEpochMilli()
        val written = mutableListOf<Pair<String, Long>>()
        val meter = ListeningMeter({ now }, { ZoneOffset.UTC }) { day, ms -> written += day.toString() to ms }
        fun tick(ms: Long, playing: Boolean = true) { now += ms; meter.tick(playing) }
        tick(0)
        tick(10_000)
        tick(16_000) // too long since the last tick
        assertEquals(emptyList<Pair<String, Long>>(), written)
        tick(4_000) // 30 s since the start: written
        assertEquals(listOf("2024-03-09" to 5_000L, "2024-03-10" to 9_000L), written)
        tick(2_000)
        tick(1_000, playing = false) // stops the count and writes
        tick(5_000)
        meter.flush()
        assertEquals(listOf("2024-03-10" to 2_000L), written.drop(2))
    }

    @Test
    fun `the goal reminder comes from its hour, once a day, while a goal lags`() {
        val wednesday = LocalDate.parse("2024-05-15")
        fun stats(min: Long, daily: Int, weekly: Int) =
            ListeningStats.of(listOf(ListeningEntity("d", wednesday.toString(), min * 60_000)), wednesday, daily, weekly)
        val lagging = stats(10, 30, 0)
        fun due(hh: Int, mm: Int, hour: Int, s: ListeningStats = lagging, last: LocalDate? = null, remind: Boolean = true) =
            GoalReminder.due(wednesday.atTime(hh, mm), s, remind, hour, last)
        assertNull(due(19, 59, 20))
        assertEquals(Reminder(20 * 60_000L, null), due(20, 0, 20))
        assertEquals(Reminder(20 * 60_000L, null), due(6, 0, 3), "hours are held to 6..23")
        assertNull(due(21, 0, 20, last = wednesday))
        assertNull(due(21, 0, 20, stats(30, 30, 0)), "met")
        assertNull(due(21, 0, 20, stats(10, 0, 0)), "no goal")
        // The weekly goal is paced over the days gone: 3 of 7 by Wednesday.
        assertEquals(Reminder(null, 410 * 60_000L), due(21, 0, 20, stats(10, 0, 420)))
        assertNull(due(21, 0, 20, stats(180, 0, 420)))
    }
}
