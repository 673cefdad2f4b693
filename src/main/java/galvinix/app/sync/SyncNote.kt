/*
 * Plain serializable record of one note per uid, linked to a book by bookKey.
 */
package galvinix.app.sync

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoded; fields without defaults are required.
 */
@Serializable
data class SyncNote(
    val uid: String,
    val bookKey: String,
    val bookTitle: String = "",
    val bookAuthors: String = "",
    val title: String = "",
    val text: String = "",
    val createdAt: Long,
    val changedAt: Long,
    val deviceId: String = ""
)
