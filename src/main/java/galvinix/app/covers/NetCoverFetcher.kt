package galvinix.app.covers

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [CoverFetcher] over the JDK's HTTP client, as the program's `NetHttp` (whose answers are text):
 * the bytes of a 2xx answer, typed by what they are ([ImageSniff]) or else as the server said.
 */
class NetCoverFetcher : CoverFetcher {

    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    override suspend fun fetch(url: String): CoverFetcher.Fetched? = withContext(Dispatchers.IO) {
        runCatching {
            val request = HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build()
            val response = client.send(request, HttpResponse.BodyHandlers.ofByteArray())
            response.body().takeIf { response.statusCode() in 200..299 && it.isNotEmpty() }?.let {
                CoverFetcher.Fetched(it, ImageSniff.type(it) ?: response.headers().firstValue("Content-Type").orElse(null))
            }
        }.getOrNull()
    }

    private companion object {
        val TIMEOUT: Duration = Duration.ofSeconds(30)
    }
}
