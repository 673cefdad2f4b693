package galvinix.app

import galvinix.app.cast.MediaSource
import galvinix.app.share.RemoteLibrary
import galvinix.app.share.ShareClient
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.URLDecoder

/**
 * A track of a followed [library] as the player reads it: over the share connection, from [url]
 * (`…/audio/{key}/{index}` at the library's address now, as [galvinix.app.share.RemoteLibraries.resolve]
 * gives it), its length asked once and its bytes fetched from an offset on with a range.
 */
class ShareMedia(private val client: ShareClient, private val library: RemoteLibrary, url: String) : MediaSource {
    private val key: String
    private val index: Int

    init {
        val parts = URI(url).rawPath.orEmpty().removePrefix("/audio/").split('/')
        if (parts.size != 2) throw IOException("not a shared track")
        key = URLDecoder.decode(parts[0].replace("+", "%2B"), "UTF-8")
        index = parts[1].toIntOrNull() ?: throw IOException("not a shared track")
    }

    override val length: Long by lazy {
        client.audio(library.address, key, index, null, head = true).use { answer ->
            answer.headers["Content-Length"]?.toLongOrNull()?.takeIf { answer.status == 200 }
                ?: throw IOException("status ${answer.status}")
        }
    }

    override fun open(offset: Long): InputStream {
        val answer = client.audio(library.address, key, index, "bytes=$offset-")
        if (answer.status != 206 && (answer.status != 200 || offset != 0L)) {
            answer.close()
            throw IOException("status ${answer.status}")
        }
        return object : FilterInputStream(answer.body) {
            override fun close() = answer.close()
        }
    }
}
