/*
 * Unit checks of playback helpers, with no app root. They cover chapter lists built from file
 * marks, tags or file names, and picking the next book from a queue or a series. They also cover a
 * sleep timer to the chapter's end, the night window, seek range and shake detector, and equalizer
 * edits and profile choice. Two builders make entities in which only the fields under test vary.
 */
package galvinix.app.playback

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.ChapterList
import galvinix.app.data.PlayableChapter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules that playing, up next and the sleep timer rest on. */
class PlaybackRulesTest {
    /**
     * Every other field is fixed; the key also serves as title and location.
     */
    private fun book(key: String, series: String? = null, sequence: String? = null) = BookEntity(
        bookKey = key, rootId = 1, location = key, locationKind = "dir", title = key, subtitle = null, authors = "",
        narrators = "", series = series, sequence = sequence, year = null, description = null, language = null,
        identified = true, confidence = "HIGH", form = null, durationSec = 60.0, fileCount = 1, hasCover = false,
        coverRelPath = null, coverUri = null, notes = "", candidatesJson = "[]", lastSeenAt = 0,
    )

    /**
     * Every file belongs to book key "k"; only its index, name, chapter marks and tag title vary.
     */
    private fun file(i: Int, name: String, title: String?, chapters: String = "[]") =
        AudioFileEntity("k", name, "file:/$name", i, 10, 60.0, 60.0 * i, chapters, title)

    @Test
    fun `chapters come from one file's marks, else distinct tags, else the file names`() {
        // The marks come out of order and the second has a blank title: the result is ordered by
        // start, the blank one is named by its number "1", and seconds become milliseconds.
        val marks = """[{"start":30,"end":60,"title":"Two"},{"start":0,"end":30,"title":" "}]"""
        assertEquals(listOf("1" to 0L, "Two" to 30_000L),
            ChapterList.of(BookWithFiles(book("k"), listOf(file(0, "a.m4b", null, marks)))).map { it.title to it.startMs })
        val tagged = listOf(file(0, "01 - Prologue.mp3", "Start"), file(1, "02 - The Storm.mp3", "Storm"))
        assertEquals(listOf("Start", "Storm"), ChapterList.of(BookWithFiles(book("k"), tagged)).map { it.title })
        // Identical tags say nothing, so the titles fall back to the file names without their
        // number, dash and extension.
        val sameTags = listOf(file(0, "01 - Prologue.mp3", "Book"), file(1, "02 - The Storm.mp3", "Book"))
        val chapters = ChapterList.of(BookWithFiles(book("k"), sameTags))
        assertEquals(listOf("Prologue", "The Storm"), chapters.map { it.title })
        // 61_000 ms lies in the second file's chapter, index 1.
        assertEquals(1, ChapterList.indexAt(chapters, 61_000))
    }

    @Test
    fun `the next book is the queued one, else the lowest unread number of the series, never a guess`() {
        val ended = book("b1", "Saga", "1")
        // "saga " is picked after "Saga", so series names match regardless of case and a trailing
        // space.
        val books = listOf(ended, book("b2", "saga ", "2"), book("b3a", "Saga", "3"), book("b3b", "Saga", "3"), book("x"))
        // The queue skips the ended b1 and the unknown "gone" and yields x; the pick's flag is
        // true here and false for series picks.
        assertEquals(BookQueue.Pick(books[4], true), BookQueue.next(listOf("b1", "gone", "x"), ended, books, emptySet(), emptySet(), true))
        assertEquals(BookQueue.Pick(books[1], false), BookQueue.next(emptyList(), ended, books, emptySet(), emptySet(), true))
        // With the last argument false there is no series pick.
        assertNull(BookQueue.next(emptyList(), ended, books, emptySet(), emptySet(), false))
        // Number 2 is read: number 3 has two variants, taken only when exactly one was started.
        assertNull(BookQueue.next(emptyList(), ended, books, setOf("b2"), emptySet(), true))
        assertEquals(BookQueue.Pick(books[3], false), BookQueue.next(emptyList(), ended, books, setOf("b2"), setOf("b3b"), true))
    }

    @Test
    fun `a sleep timer to the chapter's end fires there`() {
        val timer = SleepTimer({ 0L }) { 30_000L }
        timer.startUntilChapterEnd(90_000)
        assertFalse(timer.state(80_000)!!.fired)
        // The end is inclusive: exactly 90_000 counts as fired.
        assertTrue(timer.state(90_000)!!.fired)
    }

    @Test
    fun `the night window wraps midnight, the seek bar spans the chapter, three shakes in a second count`() {
        // Minutes of the day; a start of 22:00 after an end of 06:00 wraps midnight, so 23:00 and
        // 05:00 are inside and noon is not.
        assertTrue(NightSchedule.contains(22 * 60, 6 * 60, 23 * 60))
        assertTrue(NightSchedule.contains(22 * 60, 6 * 60, 5 * 60))
        assertFalse(NightSchedule.contains(22 * 60, 6 * 60, 12 * 60))
        // With nightSleep off, even 23:00 is not night.
        assertFalse(NightSchedule.isNight(PlaybackPrefs(nightSleep = false), 23 * 60))

        val chapters = listOf(PlayableChapter(0, "a", 0, 0, 0, 60_000), PlayableChapter(1, "b", 1, 0, 60_000, 90_000))
        // With chapter index 1 current, the bar spans that chapter, 60_000 to 90_000.
        val scope = SeekScope.of(PlayerState(chapters = chapters, chapterIndex = 1, durationMs = 90_000))
        assertEquals(SeekScope(60_000, 90_000), scope)
        // The full fraction maps to 89_000, one second short of the end.
        assertEquals(89_000L, scope.positionAt(1f))
        // With a single chapter the bar spans the whole 90_000 duration, not the chapter's 60_000.
        assertEquals(SeekScope(0, 90_000), SeekScope.of(PlayerState(chapters = chapters.take(1), durationMs = 90_000)))

        val shakes = ShakeDetector()
        // The detector turns true once, at 600 ms, and the next sample at 900 ms is false again.
        assertEquals(listOf(false, false, false, true, false),
            listOf(0L, 50L, 300L, 600L, 900L).map { shakes.onSample(it, 20f, 0f, 0f) })
    }

    @Test
    fun `equalizer edits change the custom curve, and a book's choice wins over the global one`() {
        // A gain of 40 on band 1 is held to Equalizer.MAX_DB.
        val edited = EqualizerEdits.setBand(PlaybackPrefs(), 1, 40)
        assertEquals(listOf(0, Equalizer.MAX_DB, 0, 0, 0), edited.customGains)
        // Names are trimmed and inner runs of spaces shrink to one.
        val saved = EqualizerEdits.save(edited, "  My   curve ")
        assertEquals("My curve", saved.savedCurves.single().name)
        // A known per-book choice beats the global "old"; an unknown one falls back to it.
        assertEquals(EqProfile.VOICE, Equalizer.effective("voice", saved.copy(equalizer = "old")))
        assertEquals(EqProfile.OLD, Equalizer.effective("unknown", saved.copy(equalizer = "old")))
        // Even with a raised band, no point of the custom curve goes above 0.
        assertTrue(Equalizer.curve(EqProfile.CUSTOM, edited.customGains).all { it <= 0 })
    }
}
