package galvinix.app.data

/**
 * One chapter on a book's stitched timeline ([ChapterList]): its title, the
 * file it plays from ([fileIndex], starting at [fileStartMs] in that file) and
 * its span [startMs]..[endMs] in the whole book.
 */
data class PlayableChapter(
    val index: Int,
    val title: String,
    val fileIndex: Int,
    val fileStartMs: Long,
    val startMs: Long,
    val endMs: Long,
)
