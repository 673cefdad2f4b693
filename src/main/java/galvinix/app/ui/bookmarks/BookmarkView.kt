package galvinix.app.ui.bookmarks

import galvinix.app.data.BookWithFiles
import galvinix.app.data.BookmarkEntity
import galvinix.app.data.ChapterList
import galvinix.app.data.PlayableChapter
import galvinix.app.ui.TextSource
import galvinix.app.ui.formatTime
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object BookmarkView {

    /** One row per bookmark of [book], sorted by position, without search highlights. */
    fun rowsOf(
        book: BookWithFiles,
        bookmarks: List<BookmarkEntity>,
        deviceNames: Map<String, String>,
        t: TextSource,
        locale: Locale,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<BookmarkRowView> {
        val chapters = ChapterList.of(book)
        // Sorting before mapping puts rows in playback order; empty words means no highlights are
        // computed.
        return bookmarks.sortedBy { it.positionMs }
            .map { row(it, book, chapterOf(chapters, it.positionMs), words = emptyList(), deviceNames, locale, zone) }
    }

    /** Locale-formatted medium date from an epoch ms. */
    fun shortDate(atMs: Long, locale: Locale, zone: ZoneId): String {
        val fmt = DateTimeFormatter
            .ofLocalizedDate(FormatStyle.MEDIUM)
            .withLocale(locale)
        // The instant is shown as a local date in zone, so one bookmark can show different dates
        // in different zones.
        return Instant.ofEpochMilli(atMs).atZone(zone).format(fmt)
    }

    /** The title of the chapter a timestamp falls into; null if the list is empty. */
    internal fun chapterOf(chapters: List<PlayableChapter>, positionMs: Long): String? =
        if (chapters.isEmpty()) null else chapters[ChapterList.indexAt(chapters, positionMs)].title

    /**
     * One bookmark as a row. The chapter highlights are shifted past the time prefix so
     * they land on the chapter inside displayMain.
     */
    internal fun row(
        bm: BookmarkEntity,
        book: BookWithFiles,
        chapter: String?,
        words: List<String>,
        deviceNames: Map<String, String>,
        locale: Locale,
        zone: ZoneId,
    ): BookmarkRowView {
        val time = formatTime(bm.positionMs)
        val main = if (chapter == null) time else "$time · $chapter"
        // main ends with the chapter, so this is where the chapter starts. With a 7-char time plus
        // " · ", chapter marks shift by 10.
        val offset = main.length - (chapter?.length ?: 0)
        // The device name is appended only for a non-empty deviceId with a non-blank name.
        // Otherwise detail is the date alone.
        return BookmarkRowView(
            id = bm.id,
            bookKey = bm.bookKey,
            positionMs = bm.positionMs,
            place = main,
            placeMarks = chapter?.let { c ->
                BookmarkSearch.marks(words, c).map { Mark(it.start + offset, it.end + offset) }
            } ?: emptyList(),
            note = bm.note,
            noteMarks = bm.note?.let { BookmarkSearch.marks(words, it) } ?: emptyList(),
            detail = bm.deviceId
                .let(deviceNames::get)
                ?.takeIf { bm.deviceId.isNotEmpty() && it.isNotBlank() }
                ?.let { "${shortDate(bm.at, locale, zone)} · $it" }
                ?: shortDate(bm.at, locale, zone),
            bookTitle = book.book.title,
        )
    }
}
