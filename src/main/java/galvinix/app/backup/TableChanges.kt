package galvinix.app.backup

/** A table's change-set, checked against the live table so only the changes still in effect are acted on. */
class TableChanges<R>(
  val table: LoadTable<R>,
  val changes: List<RowChange<R>>,
) {
  /**
   * Empty until check runs, so takeOut and putBack do nothing before it.
   */
  private var due: List<RowChange<R>> = emptyList()

  /** Re-reads the live table and keeps only the changes whose new row (or removal) is still current. */
  suspend fun check(): List<RowChange<R>> {
    val rows = table.read()
    val now = rows.associateBy { table.key(it) }
    due = changes.filter { change ->
      val after = change.after ?: change.before!!
      // A removal is still current when its key is absent, since a null after matches a missing
      // row.
      now[table.key(after)] == change.after
    }
    return due
  }

  suspend fun takeOut() = due.forEach { change -> change.after?.let { table.takeOut(it) } }

  suspend fun putBack() = due.forEach { change -> change.before?.let { table.putBack(it) } }

  /** IDs of the books the changed rows belong to. */
  fun books(): List<String> = changes.mapNotNull { change ->
    change.after?.let { table.book(it) }
  }
}
