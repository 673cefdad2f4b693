/*
 * Holds one book's metadata, its file list and an optional rating as a single serializable record.
 */
package galvinix.app.share

import kotlinx.serialization.Serializable

/**
 * The generated serializer also needs serializers for ShareFile and ShareRating, or this class
 * won't compile.
 */
@Serializable
data class ShareBook(
    val key: String,
    val title: String,
    val subtitle: String?,
    val authors: String,
    val narrators: String,
    val series: String?,
    val sequence: String?,
    val year: String?,
    val description: String?,
    val language: String?,
    val durationSec: Double,
    val addedAt: Long,
    val cover: Boolean,
    val files: List<ShareFile>,
    val rating: ShareRating?,
)
