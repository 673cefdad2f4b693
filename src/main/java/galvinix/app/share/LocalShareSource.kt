package galvinix.app.share

import galvinix.app.cast.CastRules
import galvinix.app.cast.MediaSource
import galvinix.app.cast.ServedFile
import galvinix.app.data.LibraryRepository
import java.net.URLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking

/**
 * The local library as a share serves it: its books with their files and ratings on the wire
 * ([ShareWire.toWire]), their covers and audio opened by [media] from their uris (null when gone).
 *
 * [revision] starts from the clock, so it does not repeat after a restart, and moves on with every
 * change of the books or their ratings and with every rename, so that followers read again.
 */
class LocalShareSource(
    private val repository: LibraryRepository,
    private val library: String,
    name: Flow<String>,
    firstName: String,
    scope: CoroutineScope,
    private val media: (String) -> MediaSource?,
) : ShareSource {
    @Volatile private var named = firstName

    private val revisions = MutableStateFlow(System.currentTimeMillis())

    override val info: ShareInfo get() = ShareInfo(SHARE_PROTOCOL, library, named)

    override val revision: StateFlow<Long> = revisions

    init {
        combine(repository.books(), repository.ratings(), name) { books, ratings, n -> Triple(books, ratings, n) }
            .distinctUntilChanged()
            .onEach { named = it.third }
            .drop(1)
            .onEach { revisions.update { maxOf(it + 1, System.currentTimeMillis()) } }
            .launchIn(scope)
    }

    override suspend fun snapshot(): ShareSnapshot? = try {
        // Read before the books, so a change while reading brings another read.
        val at = revisions.value
        val ratings = repository.ratings().first().associateBy { it.bookKey }
        val books = repository.booksWithFilesOnce().map { ShareWire.toWire(it, ratings[it.book.bookKey]) { f -> f.size } }
        ShareSnapshot(SHARE_PROTOCOL, library, named, at, books)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    override fun cover(key: String): ServedFile? {
        val uri = runBlocking { repository.bookOnce(key) }?.book?.coverUri ?: return null
        return media(uri)?.let { ServedFile(URLConnection.guessContentTypeFromName(uri) ?: "image/jpeg", it) }
    }

    override fun audio(key: String, index: Int): ServedFile? {
        val file = runBlocking { repository.bookOnce(key) }?.orderedFiles?.getOrNull(index) ?: return null
        val type = CastRules.mimeType(file.fileName.substringAfterLast('.', "")) ?: "application/octet-stream"
        return media(file.uri)?.let { ServedFile(type, it) }
    }
}
