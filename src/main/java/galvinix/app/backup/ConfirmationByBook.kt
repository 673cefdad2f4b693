/*
 * Orders confirmations by book key; two rows with the same key compare equal, as 0.
 */
package galvinix.app.backup

import galvinix.app.data.ConfirmationEntity
import java.util.Comparator

class ConfirmationByBook : Comparator<ConfirmationEntity> {
    override fun compare(a: ConfirmationEntity, b: ConfirmationEntity): Int =
        compareValues(a.bookKey, b.bookKey)
}
