package galvinix.core.discover

import java.io.IOException
import java.io.InterruptedIOException
import java.io.UncheckedIOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.time.Duration

/**
 * [Http] over the JDK's HTTP client. Every status comes back as a response; a request that fails
 * on the way (no connection, a timeout after [TIMEOUT], an interrupt) is thrown as an
 * [UncheckedIOException], a malformed URL as an [IllegalArgumentException].
 */
class NetHttp : Http {

    private val client: HttpClient = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(TIMEOUT)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    override fun get(url: String, headers: Map<String, String>): HttpResponse =
        send(request(url, headers).GET())

    override fun post(url: String, headers: Map<String, String>, body: String): HttpResponse =
        send(request(url, headers).POST(HttpRequest.BodyPublishers.ofString(body)))

    private fun request(url: String, headers: Map<String, String>): HttpRequest.Builder =
        HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT)
            .also { b -> headers.forEach { (name, value) -> b.header(name, value) } }

    private fun send(request: HttpRequest.Builder): HttpResponse = try {
        val response = client.send(request.build(), java.net.http.HttpResponse.BodyHandlers.ofString())
        HttpResponse(response.statusCode(), response.body())
    } catch (e: IOException) {
        throw UncheckedIOException(e)
    } catch (e: InterruptedException) {
        Thread.currentThread().interrupt()
        throw UncheckedIOException(InterruptedIOException(e.message))
    }

    private companion object {
        val TIMEOUT: Duration = Duration.ofSeconds(30)
    }
}
