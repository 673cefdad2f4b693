package galvinix.app.covers

import galvinix.app.data.CoverEntity
import galvinix.app.data.LibraryRepository
import java.security.MessageDigest

/**
 * Fetches cover images for books and stores them, together with covers
 * rows, through [CoverStore] and [LibraryRepository].
 *
 * A failed fetch only skips that image; nothing is queued or retried.
 *
 * Bytes the reader selected through the system picker always become the
 * chosen cover.
 */
object CoverDownloads {

    /**
     * Largest pick that is stored.
     */
    const val MAX_PICKED_BYTES: Long = 20L * 1024 * 1024

    private const val KIND_DOWNLOADED = "downloaded"
    private const val KIND_PICKED = "picked"

    fun tag(url: String): String {
        val sha = MessageDigest.getInstance("SHA-1").digest(url.toByteArray())
        // The first 6 digest bytes give 12 hex characters, e.g. "dl-" plus 12 hex, 15 in all; the
        // same url always gives the same tag.
        return "dl-" + sha.copyOf(6).joinToString("") { "%02x".format(it) }
    }

    /**
     * Plans automatic downloads: for every book that still exists, the image
     * [CoverPolicy.autoImage] picks from the book, its confirmation and its
     * existing covers. Books without such an image are left out. Empty when
     * there are no books or [mode] is [CoverDownload.NEVER].
     */
    suspend fun autoPlan(
        repo: LibraryRepository,
        mode: CoverDownload,
        bookKeys: Collection<String>,
    ): List<Pair<String, CoverPolicy.Image>> {
        if (bookKeys.isEmpty() || mode == CoverDownload.NEVER) return emptyList()
        // Confirmations are read once for all books, not once per book.
        val conf = repo.confirmationsOnce().associateBy { it.bookKey }
        val out = ArrayList<Pair<String, CoverPolicy.Image>>()
        for (key in bookKeys) {
            val book = repo.bookOnce(key)?.book ?: continue
            val confirmation = conf[key]
            val existing = repo.coversOnce(key)
            val pick = CoverPolicy.autoImage(book, confirmation, existing) ?: continue
            out += key to pick
        }
        return out
    }

    /**
     * Download a fixed image set in order, reporting each index to [onDone]
     * before it and the set size at the end. Skips images whose url already
     * has a cover row; one bad url never stops the rest. Stops early once the
     * book is gone.
     *
     * For a manual download whose current choice is "none", the first stored
     * cover from this set becomes the chosen cover.
     *
     * Returns the number of rows newly added.
     */
    suspend fun download(
        repo: LibraryRepository,
        store: CoverStore,
        fetcher: CoverFetcher,
        bookKey: String,
        images: List<CoverPolicy.Image>,
        manual: Boolean,
        onDone: suspend (Int) -> Unit = {},
    ): Int {
        var acquired = 0
        for ((i, image) in images.withIndex()) {
            // Reports 0 up to size - 1 before each image, then size once the loop ends or breaks.
            onDone(i)
            // Reread on every pass, because earlier passes add rows; a url repeated later in
            // [images] is then skipped too.
            val existing = repo.coversOnce(bookKey)
            if (existing.any { it.imageUrl == image.url }) continue

            val fetched = fetcher.fetch(image.url) ?: continue
            // Fetching suspends, so the book may have been deleted meanwhile; stop the whole set
            // rather than write files and rows for it.
            if (repo.bookOnce(bookKey) == null) break // book vanished mid-flight

            val ref = store.write(bookKey, tag(image.url), fetched.bytes, fetched.contentType)
            repo.addCover(
                CoverEntity(
                    bookKey = bookKey,
                    kind = KIND_DOWNLOADED,
                    path = ref.path,
                    source = image.source,
                    imageUrl = image.url,
                    addedAt = System.currentTimeMillis(),
                ),
            )
            acquired++
        }
        onDone(images.size)

        if (manual) {
            val choice = repo.coverChoiceOnce(bookKey)
            // A null choice does not count as "none", so nothing is chosen then.
            if (choice?.kind == "none") {
                val urls = images.map { it.url }
                // Matches rows from earlier runs as well, since skipped urls stay in the set; the
                // first in repository order wins.
                val saved = repo.coversOnce(bookKey).firstOrNull { it.imageUrl in urls }
                if (saved != null) repo.chooseCover(bookKey, "cover", saved.id.toString())
            }
        }
        // Skipped, failed and unfinished images are not counted.
        return acquired
    }

    /**
     * Store bytes the user just picked through the system file picker as the
     * book's chosen cover.
     *
     * Returns the new cover's id, or null when the type is not an image, the
     * bytes are empty or larger than [MAX_PICKED_BYTES], or the book does not
     * exist.
     */
    suspend fun storePicked(
        repo: LibraryRepository,
        store: CoverStore,
        bookKey: String,
        bytes: ByteArray,
        type: String?,
        name: String?,
    ): Long? {
        // A null type fails this check too.
        if (type?.startsWith("image/") != true) return null
        if (bytes.isEmpty() || bytes.size > MAX_PICKED_BYTES) return null
        if (repo.bookOnce(bookKey) == null) return null

        val ref = store.write(
            bookKey,
            "pick-${System.currentTimeMillis().toString(36)}",
            bytes,
            type,
        )
        val id = repo.addCover(
            CoverEntity(
                bookKey = bookKey,
                kind = KIND_PICKED,
                path = ref.path,
                source = name,
                imageUrl = null,
                addedAt = System.currentTimeMillis(),
            ),
        )
        // Replaces whatever cover was chosen before.
        repo.chooseCover(bookKey, "cover", id.toString())
        return id
    }
}
