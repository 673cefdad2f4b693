package galvinix.app.stats

import galvinix.app.Galvinix
import galvinix.app.MadeBooks
import galvinix.app.MadeBooks.Book
import galvinix.app.library.BookRef
import galvinix.app.library.LibraryId
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class StatsJobTest {

    @Test
    fun `listening time is counted while the player plays and shown against the goals`(@TempDir dir: File) = runBlocking {
        // 12:02 UTC: ten minutes from here stay on one day in every zone.
        var now = Instant.parse("2024-05-15T12:02:00Z").toEpochMilli()
        Galvinix(File(dir, "data")) { now }.use { app ->
            val (dune) = MadeBooks.store(app, File(dir, "books"), Book("Dune", listOf("Frank Herbert")))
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
            val rows = withTimeout(5_000) { app.repository.listening().first { r -> r.sumOf { it.ms } == 600_000L } }
            assertEquals(listOf(app.deviceId), rows.map { it.deviceId })

            val prefs = app.settings.prefs
            val today = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate()
            val stats = ListeningStats.of(rows, today, prefs.dailyGoalMin, prefs.weeklyGoalMin)
            val view = StatsView.of(stats, app.texts, Locale.ENGLISH)
            assertEquals(listOf("10 min", "Goal 30 min", "10 min", "Goal 2 h"), listOf(view.today, view.todayGoal, view.week, view.weekGoal))
            assertEquals(1, view.days.count { it.current && it.ms == 600_000L })
            assertEquals(listOf("May 2024", "10 min"), view.months.first().let { listOf(it.label, it.text) })
            assertEquals("2024", view.yearTitle)

            val reminder = GoalReminder.due(today.atTime(21, 0), stats, prefs.goalReminder, prefs.goalReminderHour, lastShown = null)!!
            assertEquals("20 min left for today's goal · 1 h 50 min left for this week's goal", GoalReminder.text(reminder, app.texts))
        }
    }
}
