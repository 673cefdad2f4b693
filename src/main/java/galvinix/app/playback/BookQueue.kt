package galvinix.app.playback

import galvinix.app.data.BookEntity
import galvinix.app.data.ProgressEntity

/**
 * The book queue and what plays next once the current book ends.
 *
 * The queue is user-built. When it runs dry, "continue series"
 * (if switched on in prefs) picks the next book of the series from
 * the library metadata.
 *
 * Pure logic, no Android:
 *   BookQueue.next(...)  → pick the next book, if any
 */
object BookQueue {
    const val ANNOUNCE_MS = 10_000L

    const val LATE_MS = 5_000L

    const val UNDO_MS = 8_000L

    /**
     * What plays next, if anything. Queue keys whose book the library
     * doesn't have are skipped, as is the ended book itself.
     *
     * Series continuation scans the whole library for books of the
     * same series with a number above the ended one's, taking the
     * lowest number whose books are all unread. Several books on that
     * number are variants: take the one started if exactly one is,
     * otherwise never guess — return null.
     */
    fun next(
        queue: List<String>,
        ended: BookEntity,
        books: List<BookEntity>,
        readKeys: Set<String>,
        startedKeys: Set<String>,
        seriesOn: Boolean
    ): Pick? {
        val byKey = books.associateBy { it.bookKey }
        // Queue order decides. The first key the library has, other than the ended book, wins,
        // even if that book is already read.
        queue.firstNotNullOfOrNull { k ->
            byKey[k]?.takeIf { k != ended.bookKey }
        }?.let { return Pick(it, true) }
        if (!seriesOn) return null
        val key = seriesKey(ended.series ?: return null) ?: return null
        // Comparison is numeric, so "10" follows "2" and "1.5" falls between 1 and 2. A missing or
        // unparseable number ends continuation.
        val endedSeq = ended.sequence?.let { number(it) } ?: return null
        // Candidates: all books of the series with a number above the
        // ended one, grouped by number from the lowest; a number with
        // any read book is skipped (never re-offer a book that is done).
        val candidates = books.filter { it.bookKey != ended.bookKey && it.series?.let { s -> seriesKey(s) } == key }
            .mapNotNull { b -> b.sequence?.let { number(it) }?.takeIf { it > endedSeq }?.let { b to it } }
            .groupBy({ it.second }, { it.first })
            .toSortedMap()
            .values
            .firstOrNull { ones -> ones.none { it.bookKey in readKeys } }
            ?: return null
        // A lone book on the lowest unread number is taken whether started or not.
        val pick = if (candidates.size == 1) {
            candidates[0]
        } else {
            // Exactly one variant started → take it; several
            // (or none) → null: never guess on hands-free.
            candidates.filter { it.bookKey in startedKeys }
                .singleOrNull() ?: return null
        }
        return Pick(pick, false)
    }

    /** Grouping key: the trimmed, lower-cased series name; null when blank. */
    fun seriesKey(s: String): String? = s.trim().lowercase().ifEmpty { null }

    /**
     * A comma counts as the decimal separator: "2,5" gives 2.5. Anything else non-numeric gives
     * null.
     */
    fun number(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()

    /** Series sign, "series #nn" or just the series name. */
    fun seriesLabel(b: BookEntity): String? {
        val series = b.series?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val seq = b.sequence?.trim()?.takeIf { it.isNotEmpty() }
        return if (seq != null) "$series #$seq" else series
    }

    /** What was started without finishing — for the ambiguity rule. */
    fun startedKeys(progress: List<ProgressEntity>) =
        progress.filter { it.positionMs > 0 && !it.finished }.map { it.bookKey }.toSet()

    /**
     * Books the library does not have stay untouched in their stored
     * places. The known places of the stored queue are filled in order
     * by the shown books that are stored (or are [putBack]); known
     * places left over are dropped, shown books left over are appended
     * at the end.
     */
    fun arrange(
        stored: List<String>,
        shown: List<String>,
        inLibrary: Set<String>,
        putBack: String? = null
    ): List<String> {
        // Duplicates in shown are dropped, so each book fills at most one place. Shown books that
        // are neither stored nor putBack are ignored. The same iterator feeds the loop below and
        // the appending after it.
        val fresh = shown.distinct().filter { it in stored || it == putBack }.iterator()
        // One pass steps through the stored list: a known book takes
        // the next shown; once the shown runs dry, remaining known
        // books disappear, and a shown surplus appends after the loop.
        val out = stored.mapNotNull { k ->
            when {
                // Only keys outside inLibrary keep their place; every known place takes whatever
                // shown book comes next.
                k !in inLibrary -> k // unknown book stays in place, untouched
                fresh.hasNext() -> fresh.next()
                else -> null
            }
        }.toMutableList()
        while (fresh.hasNext()) out.add(fresh.next())
        // A shown key may also sit in stored as an unknown key kept in place; distinct keeps its
        // first occurrence.
        return out.distinct()
    }

    /** A book sent: join the end of the queue, unless it is already in. */
    fun add(stored: List<String>, key: String) =
        if (key in stored) stored else stored + key

    /** Queued books the library has. */
    fun waiting(stored: List<String>, inLibrary: Set<String>) = stored.count { it in inLibrary }

    /** Position among the queued books the library has, 1-based. */
    fun place(stored: List<String>, key: String, inLibrary: Set<String>): Int? =
        stored.filter { it in inLibrary }.indexOf(key).takeIf { it >= 0 }?.plus(1)

    /**
     * The sheet view: your own queue — rows with their remaining
     * runtime — plus the one tail hint "continue series: …". [current]
     * is the seam for the series hint when the queue is empty.
     */
    fun view(
        prefs: PlaybackPrefs,
        books: List<BookEntity>,
        progress: List<ProgressEntity>,
        readKeys: Set<String>,
        current: BookEntity? = null
    ): QueueView {
        val byKey = books.associateBy { it.bookKey }
        val prog = progress.associateBy { it.bookKey }
        // Remaining time is null when the book is unstarted or finished, and is clamped at 0.
        // Example: 3600 s with 600_000 ms played gives 3_000_000 ms.
        fun row(b: BookEntity) = QueueRow(
            b.bookKey,
            b.title,
            b.authorList.joinToString(", "),
            b.coverUri,
            b.durationSec,
            prog[b.bookKey]?.takeIf { it.positionMs > 0 && !it.finished }
                ?.let { ((b.durationSec * 1000).toLong() - it.positionMs).coerceAtLeast(0) },
            seriesLabel(b)
        )
        val queued = prefs.bookQueue.mapNotNull { byKey[it] }.map(::row)
        // The series hint hangs off the tail seam — the last queued
        // book, or the playing one when the queue is empty.
        val seam = prefs.bookQueue.mapNotNull { byKey[it] }.lastOrNull() ?: current
        val series = if (prefs.queueSeries && seam != null)
            // With an empty queue only series continuation can answer. The prefs.queueSeries check
            // above is the real gate, hence seriesOn = true.
            next(
                queue = emptyList(),
                ended = seam,
                books = books,
                readKeys = readKeys,
                startedKeys = startedKeys(progress),
                seriesOn = true
            )?.book?.let(::row)
        else null
        return QueueView(queued, series, prefs.queueSeries)
    }

    /**
     * fromQueue is false when the pick came from series continuation.
     */
    data class Pick(val book: BookEntity, val fromQueue: Boolean)
}
