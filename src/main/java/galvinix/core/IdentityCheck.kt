/*
 * Builds one JSON request describing a book (its location, first file names, the tags read from
 * its files, its length and the catalogue's candidates), sends it to the language model with a
 * fixed system prompt, and reads the title and authors from the reply. A missing reply, an
 * unparsable object or a missing title all yield null, so the caller treats a failed check the
 * same as a model that named no book.
 */
package galvinix.core

import galvinix.core.discover.llm.Llm
import galvinix.core.discover.llm.replyObject
import galvinix.core.discover.llm.string
import galvinix.core.discover.llm.strings
import galvinix.core.model.Candidate
import galvinix.core.parse.Fields
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Asks the [llm] which book a book's files hold, given the catalogue's candidates. */
internal class IdentityCheck(private val llm: Llm) {

    /** A book the model named. */
    data class Named(val title: String, val authors: List<String>)

    /**
     * The book the model says [group] holds, or null when it names none or failed. [local] is
     * what the files say, [candidates] what the catalogues offered.
     */
    fun named(group: BookGroup, local: Fields, durationSec: Double, candidates: List<Candidate>): Named? {
        val request = buildJsonObject {
            put("task", "identify")
            put("location", group.location)
            // Only the base names of the first MAX_FILES files are sent, so a book of 40 tracks
            // sends 5 names and no folder paths.
            putJsonArray("files") { group.files.take(MAX_FILES).forEach { add(it.relPath.substringAfterLast('/')) } }
            putJsonObject("tags") {
                put("title", local.title)
                putJsonArray("authors") { local.authors.forEach { add(it) } }
                putJsonArray("narrators") { local.narrators.forEach { add(it) } }
                put("year", local.year)
            }
            // A duration of 0 means unknown, so the key is left out rather than sent as 0.
            if (durationSec > 0) put("durationSec", durationSec)
            putJsonArray("candidates") {
                candidates.forEach { c ->
                    addJsonObject {
                        put("title", c.title)
                        putJsonArray("authors") { c.authors.forEach { add(it) } }
                        putJsonArray("narrators") { c.narrators.forEach { add(it) } }
                        put("year", c.year)
                        // Each candidate's runtime goes beside durationSec so the model can
                        // compare lengths; a missing year or runtime is sent as JSON null.
                        put("runtimeSec", c.runtimeSec)
                    }
                }
            }
        }
        val reply = llm.complete(SYSTEM, request.toString()) ?: return null
        val o = replyObject(reply) ?: return null
        /**
         * Authors that are missing become an empty list instead of failing the whole answer.
         */
        return Named(o.string("title") ?: return null, o.strings("authors").orEmpty())
    }

    private companion object {
        const val MAX_FILES = 5
        const val SYSTEM = "You identify audiobooks. The user sends JSON {\"task\":\"identify\",\"location\"," +
            "\"files\",\"tags\",\"durationSec\",\"candidates\"}: the folder or file of one audiobook, its first " +
            "file names, its tags, its length and the books a catalogue offered. Reply with JSON only: " +
            "{\"title\":...,\"authors\":[...]} naming the book these files hold, spelt as the matching " +
            "candidate spells it, or {\"title\":null} when you cannot tell."
    }
}
