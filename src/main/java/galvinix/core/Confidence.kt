package galvinix.core

/** How sure a detection is of its identity; the name is stored with the book. */
enum class Confidence {
    /** Confirmed by the user or verified by the language model. */
    HIGH,

    /** One catalogue candidate clearly fits. */
    MEDIUM,

    /** Not identified. */
    LOW,
}
