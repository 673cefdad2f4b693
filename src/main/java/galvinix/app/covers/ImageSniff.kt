package galvinix.app.covers

/** Tells an image's MIME type from its first bytes, whatever name or type it came with. */
object ImageSniff {

    /** "image/jpeg", "image/png", "image/gif" or "image/webp"; null for anything else. */
    fun type(bytes: ByteArray): String? = when {
        starts(bytes, 0, 0xFF, 0xD8, 0xFF) -> "image/jpeg"
        starts(bytes, 0, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A) -> "image/png"
        starts(bytes, 0, 0x47, 0x49, 0x46, 0x38) -> "image/gif"
        starts(bytes, 0, 0x52, 0x49, 0x46, 0x46) && starts(bytes, 8, 0x57, 0x45, 0x42, 0x50) -> "image/webp"
        else -> null
    }

    private fun starts(bytes: ByteArray, at: Int, vararg magic: Int): Boolean =
        bytes.size >= at + magic.size && magic.indices.all { bytes[at + it].toInt() and 0xFF == magic[it] }
}
