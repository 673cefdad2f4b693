/*
 * Restores one cover choice by upserting it through the DAO; the row is passed on unchanged.
 */
package galvinix.app.backup

import galvinix.app.data.CoverChoiceEntity
import galvinix.app.data.LibraryDao

internal class CoverChoicesPutBack(
    private val dao: LibraryDao
) : suspend (CoverChoiceEntity) -> Unit {
    override suspend fun invoke(coverChoice: CoverChoiceEntity) {
        dao.upsertCoverChoice(coverChoice)
    }
}
