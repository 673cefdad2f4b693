/*
 * Orders backup cover choices by book key; rows sharing a key compare equal.
 */
package galvinix.app.backup

import java.util.Comparator

class CoverChoiceByBook : Comparator<BackupCoverChoice> {
    override fun compare(a: BackupCoverChoice, b: BackupCoverChoice): Int =
        compareValues(a.bookKey, b.bookKey)
}
