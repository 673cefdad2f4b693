package galvinix.core

/** How far detection got with one book; the name is shown to the user as a status. */
enum class DetectionStatus {
    /** One identity clearly fits (or the user confirmed it): [Detection.book] carries it. */
    IDENTIFIED,

    /** Some candidates were found, but none clearly fits. */
    CANDIDATES,

    /** Nothing fits, or nobody was asked. */
    UNKNOWN,
}
