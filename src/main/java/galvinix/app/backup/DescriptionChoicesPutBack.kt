/*
 * Restores one description choice by upserting it through the DAO, usable as a suspend
 * (DescriptionChoiceEntity) -> Unit value.
 */
package galvinix.app.backup

import galvinix.app.data.DescriptionChoiceEntity
import galvinix.app.data.LibraryDao

internal class DescriptionChoicesPutBack(
    private val dao: LibraryDao
) : suspend (DescriptionChoiceEntity) -> Unit {
    override suspend fun invoke(descriptionChoice: DescriptionChoiceEntity) {
        dao.upsertDescriptionChoice(descriptionChoice)
    }
}
