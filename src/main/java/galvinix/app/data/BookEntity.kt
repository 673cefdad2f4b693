/*
 * Defines the Room row for one resolved audiobook in the books table, indexed by rootId and
 * location, with helpers that pack list values into single text columns. Author and narrator lists
 * round-trip through join and split on SEP. Candidates and folder images are encoded to JSON when
 * written and decoded by computed properties when read.
 */
package galvinix.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import galvinix.core.model.Candidate
import kotlinx.serialization.builtins.ListSerializer

/**
 * One resolved audiobook. Multi-valued fields (authors, narrators, candidates) are
 * stored as separator-joined / JSON strings.
 */
@Entity(
    tableName = "books",
    indices = [Index("rootId"), Index("location")],
)
data class BookEntity(
    @PrimaryKey val bookKey: String,
    val rootId: Long,
    val location: String,
    val locationKind: String,
    val title: String,
    val subtitle: String?,
    val authors: String,             // joined with SEP
    val narrators: String,           // joined with SEP
    val series: String?,
    val sequence: String?,
    val year: String?,
    val description: String?,
    val language: String?,
    val identified: Boolean,
    val confidence: String,
    val form: String?,
    val durationSec: Double,
    val fileCount: Int,
    val hasCover: Boolean,
    val coverRelPath: String?,
    val coverUri: String?,
    val notes: String,
    val candidatesJson: String,        // List<Candidate>
    val lastSeenAt: Long,
    /** Images found in the folder, as [FolderImage] JSON. */
    @ColumnInfo(defaultValue = "'[]'")
    val imagesJson: String = "[]",
    /** Timestamp the book was added; 0 by default. */
    @ColumnInfo(defaultValue = "0")
    val addedAt: Long = 0L,
    /** Extra description text taken from the files, if any. */
    val fileDescription: String? = null,
) {
    /**
     * Decoded on every access, not cached. Malformed JSON yields an empty list instead of
     * throwing, so a bad value looks the same as no images.
     */
    val folderImages: List<FolderImage>
        get() = runCatching { json.decodeFromString(ListSerializer(FolderImage.serializer()), imagesJson) }
            .getOrDefault(emptyList())

    val authorList: List<String> get() = split(authors)
    val narratorList: List<String> get() = split(narrators)
    /**
     * Same fallback as folderImages: any decode failure gives an empty list.
     */
    val candidates: List<Candidate>
        get() = runCatching { json.decodeFromString(ListSerializer(Candidate.serializer()), candidatesJson) }
            .getOrDefault(emptyList())

    companion object {
        // The spaces are part of the separator, so a bare ";" inside a name is not split.
        const val SEP = " ; "
        fun join(items: List<String>): String = items.joinToString(SEP)
        // Example: "A ; B ;  " splits to "A", "B" and " ", and the trim and filter reduce that to
        // [A, B]. A blank input gives an empty list.
        fun split(s: String): List<String> =
            if (s.isBlank()) emptyList() else s.split(SEP).map { it.trim() }.filter { it.isNotEmpty() }
        // Write-side counterparts of candidates and folderImages, for filling candidatesJson and
        // imagesJson in a form the getters can decode.
        fun encodeCandidates(c: List<Candidate>): String =
            json.encodeToString(ListSerializer(Candidate.serializer()), c)
        fun encodeImages(i: List<FolderImage>): String =
            json.encodeToString(ListSerializer(FolderImage.serializer()), i)
    }
}
