package galvinix.app.sync

object StopLimit {

  /**
   * The limit is per book: 250 stops of one book keep 100.
   */
  const val MAX = 100

  /**
   * Для каждой книги оставляет не более [MAX] самых свежих позиций
   * (по времени, затем по прибору, в обратном порядке).
   */
  fun keep(stops: List<SyncStop>): List<SyncStop> =
    stops.groupBy { it.bookKey }.values.flatMap { ofBook ->
      ofBook
        .sortedWith(
          compareByDescending<SyncStop> { it.at }.thenByDescending { it.deviceId },
        )
        .take(MAX)
    }
}
