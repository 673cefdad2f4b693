package galvinix.app.share

import java.security.MessageDigest

/** Whether [a] and [b] are the same text, compared in a time that does not tell where they differ. */
fun sameText(a: String, b: String): Boolean = MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))
