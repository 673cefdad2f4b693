package galvinix.app.backup

/**
 * One table as the backup sees it: how to read its rows, how to key one,
 * which book a row belongs to, and how to take a row out and put it back.
 */
class LoadTable<R>(
    val read: suspend () -> List<R>,
    val key: (R) -> Any,
    val book: (R) -> String?,
    val takeOut: suspend (R) -> Unit,
    val putBack: suspend (R) -> Unit
) {

    /** A reader latched at one moment — [changes] later reports only what moved since. */
    class Watch<R>(
        private val table: LoadTable<R>,
        private val before: List<R>
    ) {
        suspend fun changes(): TableChanges<R> {
            // Rows sharing a key keep only the last one read.
            val old = before.associateBy(table.key)
            val new = table.read().associateBy(table.key)
            // A key found only before yields a null after, and one found only now a null before;
            // rows still equal are dropped.
            val changes = (old.keys + new.keys)
                .map { RowChange(old[it], new[it]) }
                .filter { it.before != it.after }
            return TableChanges(table, changes)
        }
    }

    suspend fun watch() = Watch(this, read())
}
