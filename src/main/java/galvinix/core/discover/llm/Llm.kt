package galvinix.core.discover.llm

/** A language model that answers one request. */
interface Llm {
    /**
     * The model's reply to [user] under the instructions in [system], or null when no model
     * answered.
     */
    fun complete(system: String, user: String): String?
}
