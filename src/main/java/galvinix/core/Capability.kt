package galvinix.core

/** What a detection pass could use. */
enum class Capability {
    /** No HTTP: names and tags only. */
    OFFLINE,

    /** The catalogue sources, without a language model. */
    ONLINE,

    /** The catalogue sources and a language model that verifies the pick. */
    ONLINE_LLM,
}
