/*
 * Converts between local book records with their ratings and the ShareBook wire model, in both
 * directions. toWire reads file sizes through a caller-supplied function. fromWire turns a
 * received book into a local record marked "remote" and builds each file's URI from its wire index
 * through audioUrl. rating is separate from fromWire, so a received rating must be read on its
 * own.
 */
package galvinix.app.share

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookEntity
import galvinix.app.data.BookWithFiles
import galvinix.app.data.RatingEntity
import kotlinx.serialization.json.Json

/** Converts local books, files and ratings to the share wire format and back. */
object ShareWire {
    /**
     * Unknown keys are ignored so payloads with extra fields still decode, and defaults are
     * encoded so every field is written.
     */
    val json: Json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * File indexes come from each file's position in orderedFiles, not its stored order. Names
     * keep only the text after the last backslash. The cover is sent only as a flag, and a rating
     * marked removed is left out.
     */
    fun toWire(book: BookWithFiles, rating: RatingEntity?, sizeOf: (AudioFileEntity) -> Long): ShareBook {
        val e = book.book
        return ShareBook(
            key = e.bookKey,
            title = e.title, subtitle = e.subtitle, authors = e.authors, narrators = e.narrators,
            series = e.series, sequence = e.sequence, year = e.year, description = e.description, language = e.language,
            durationSec = e.durationSec, addedAt = e.addedAt,
            cover = e.coverUri != null,
            files = book.orderedFiles.mapIndexed { i, f ->
                ShareFile(i, f.fileName.substringAfterLast('\\'), f.durationSec, f.startOffsetSec, AudioFileEntity.encodeChapters(f.chapters), f.title, sizeOf(f))
            },
            rating = rating?.takeIf { !it.removed }?.let { ShareRating(it.average, it.count, it.source, it.pageUrl) },
        )
    }

    fun fromWire(book: ShareBook, audioUrl: (Int) -> String, coverUri: String?): BookWithFiles {
        val entity = BookEntity(
            book.key, 0, "", "remote",
            book.title, book.subtitle, book.authors, book.narrators,
            book.series, book.sequence, book.year, book.description, book.language,
            true, "", null, book.durationSec, book.files.size, book.cover, null, coverUri,
            "", "[]", 0, "[]", book.addedAt, null,
        )
        // Files are sorted by wire index so order matches the sender's. The name is cut after the
        // last '/' and then after the last '\\', so "a/b\\c.mp3" becomes "c.mp3".
        val files = book.files.sortedBy { it.index }.map { f ->
            AudioFileEntity(
                bookKey = book.key, relPath = f.name.substringAfterLast('/').substringAfterLast('\\'),
                uri = audioUrl(f.index), order = f.index, durationSec = f.durationSec,
                startOffsetSec = f.startOffsetSec,
                chaptersJson = f.chaptersJson, title = f.title, size = f.size,
            )
        }
        return BookWithFiles(entity, files)
    }

    /**
     * Returns null when the wire book has no rating.
     */
    fun rating(book: ShareBook): RatingEntity? = book.rating?.let {
        RatingEntity(book.key, it.average, it.count, it.source, it.pageUrl, book.title, book.authors, 0)
    }
}
