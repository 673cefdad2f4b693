package galvinix.app.backup

import galvinix.app.data.DescriptionEntity
import galvinix.app.data.LibraryDao

internal class DescriptionsPutBack(
    private val dao: LibraryDao,
) : suspend (DescriptionEntity) -> Unit {
    /**
     * The fallback copy resets the first constructor property by position. Reordering
     * DescriptionEntity's fields changes which property that is.
     */
    override suspend fun invoke(description: DescriptionEntity) {
        LoadTables.again(
            description,
            { inserted -> dao.insertDescription(inserted) },
            // Copy with the first property reset to 0L, all others kept.
            { entity -> entity.copy(0L) },
        )
    }
}
