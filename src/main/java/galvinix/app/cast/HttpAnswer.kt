/*
 * Turns a request's method, path and optional Range header into a status, headers and a byte
 * window to stream from a ServedFile. Only GET and HEAD on a path in the table are answered;
 * anything else gets an empty 404. Only a single range is understood, and a Range value that
 * cannot be read falls back to a full 200 reply.
 */
package galvinix.app.cast

import kotlin.ranges.coerceAtLeast

internal object HttpAnswer {

    private val notFound = Answer(404, mapOf("Content-Length" to "0"))

    fun answer(method: String, path: String, range: String?, files: Map<String, ServedFile>): Answer {
        if (method != "GET" && method != "HEAD") return notFound
        val file = files[path] ?: return notFound
        val length = file.source.length
        val base = mapOf(
            "Content-Type" to file.mimeType,
            "Accept-Ranges" to "bytes",
        )
        // HEAD gets the same headers, including Content-Length, but a count of 0, so no body bytes
        // follow.
        val body = method == "GET"

        // After parsing, the value is null (serve the whole file), UNSATISFIABLE, or an inclusive
        // first-to-last pair.
        val range = range?.let { parse(it, length) }
        return when {
            range == null -> Answer(
                status = 200,
                headers = base + ("Content-Length" to length.toString()),
                count = if (body) length else 0,
            )

            // Pair equality compares values, and parse otherwise never yields negative bounds
            // because the regex only admits digits.
            range == UNSATISFIABLE -> Answer(
                status = 416,
                headers = base + mapOf("Content-Range" to "bytes */$length", "Content-Length" to "0"),
            )

            else -> {
                val (first, last) = range
                // Both bounds are inclusive, so bytes=0-99 gives a count of 100.
                val count = last - first + 1
                Answer(
                    status = 206,
                    headers = base + mapOf(
                        "Content-Range" to "bytes $first-$last/$length",
                        "Content-Length" to count.toString(),
                    ),
                    offset = first,
                    count = if (body) count else 0,
                )
            }
        }
    }

    /**
     * A range we refuse, as opposed to one we did not understand — which is
     * served as though it had not been asked for.
     */
    private val UNSATISFIABLE = -1L to -1L

    private val single = Regex("bytes=(\\d*)-(\\d*)")

    /** @return first..last inclusive, [UNSATISFIABLE], or null for "serve whole". */
    private fun parse(header: String, length: Long): Pair<Long, Long>? {
        val match = single.matchEntire(header.trim()) ?: return null
        val (a, b) = match.destructured
        return when {
            // A bare "bytes=-" carries no numbers and is treated as if no Range had been sent.
            a.isEmpty() && b.isEmpty() -> null
            a.isEmpty() -> {
                // Digits too long for a Long make toLongOrNull fail, which also falls back to the
                // whole file.
                val suffix = b.toLongOrNull() ?: return null
                // A suffix asks for the last N bytes: with length 1000, bytes=-200 gives 800..999,
                // and bytes=-5000 clamps to 0..999.
                if (suffix == 0L || length == 0L) return UNSATISFIABLE
                (length - suffix).coerceAtLeast(0) to length - 1
            }

            else -> {
                val first = a.toLongOrNull() ?: return null
                // An open or oversized end is clamped to the last byte: with length 1000,
                // bytes=500-5000 gives 500..999.
                val last = if (b.isEmpty()) length - 1 else b.toLongOrNull()?.coerceAtMost(length - 1) ?: return null
                when {
                    // A start at or past the end is refused with 416.
                    first >= length -> UNSATISFIABLE
                    // A reversed range such as bytes=9-3 is ignored and the whole file is served.
                    last < first -> null
                    else -> first to last
                }
            }
        }
    }
}
