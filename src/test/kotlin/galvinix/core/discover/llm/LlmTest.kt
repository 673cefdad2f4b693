/*
 * Tests LlmClient's fallback across models and TitleTranslator's answers against the local model
 * server. The model "nobody/none" always fails there, which drives the fallback cases.
 */
package galvinix.core.discover.llm

import galvinix.core.discover.NetHttp
import galvinix.stubs.LlmServer
import java.io.File
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LlmTest {
    private val server = LlmServer(File("stubs/data/llm.json").readText())

    init { LlmClient.address = server.address }

    @AfterAll
    fun stop() {
        server.close()
        LlmClient.address = LlmClient.OPENROUTER
    }

    /**
     * Builds a client that tries the given models in order; the key defaults to "key".
     */
    private fun client(vararg models: String, key: String = "key") = LlmClient(NetHttp(), key, models.toList())

    @Test
    fun `the client hands a failed model on to the next`() {
        val translator = TitleTranslator(client("nobody/none", "openai/gpt-4o-mini"))
        assertEquals(listOf("The Name of the Wind"), translator.englishTitles("Der Name des Windes", listOf("Patrick Rothfuss"), "de"))
        // With no model left to try, complete returns null.
        assertNull(client("nobody/none").complete("system", "user"))
        // An empty key gives null even with the default models.
        assertNull(client(*LlmClient.DEFAULT_MODELS.toTypedArray(), key = "").complete("system", "user"))
    }

    @Test
    fun `the translator tells a failed model from a book without English titles`() {
        val known = TitleTranslator(client(LlmClient.DEFAULT_MODELS.first()))
        // An empty list means the model answered that the book has no English titles. null means
        // no usable answer came.
        assertEquals(emptyList<String>(), known.englishTitles("Das Unbekannte Buch", listOf("Niemand Bekannt"), "de"))
        assertNull(TitleTranslator(client("nobody/none")).englishTitles("Der Name des Windes", emptyList(), "de"))
        // A model that answers in prose instead of the expected form also gives null.
        val chatty = object : Llm {
            override fun complete(system: String, user: String) = "I think it is The Name of the Wind."
        }
        assertNull(TitleTranslator(chatty).englishTitles("Der Name des Windes", emptyList(), "de"))
    }
}
