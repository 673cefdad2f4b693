package galvinix.core.model

/** What a file of a scanned library is to the detector. */
enum class FileKind { AUDIO, IMAGE, OTHER }
