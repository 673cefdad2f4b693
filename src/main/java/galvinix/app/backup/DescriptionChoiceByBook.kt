/*
 * Orders backup description choices by book key; rows with the same key compare equal.
 */
package galvinix.app.backup

import java.util.Comparator

class DescriptionChoiceByBook : Comparator<BackupDescriptionChoice> {
    override fun compare(a: BackupDescriptionChoice, b: BackupDescriptionChoice): Int =
        compareValues(a.bookKey, b.bookKey)
}
