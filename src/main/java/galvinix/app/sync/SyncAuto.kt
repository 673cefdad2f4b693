package galvinix.app.sync

import galvinix.app.ui.TextSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/** Периодический обмен в фоне. */
object SyncAuto {

  /** Допустимые интервалы в минутах; 0 - выключено. */
  val MINUTES = listOf(0, 1, 5, 15, 30)

  /** Недопустимое значение превращается в 0. */
  fun minutes(value: Int): Int = if (value in MINUTES) value else 0

  /**
   * An unsupported value such as 7 becomes 0 and is labelled off.
   */
  fun label(minutes: Int, t: TextSource): String =
    if (minutes(minutes) == 0) t.text("settings_sync_every_off")
    else t.text("settings_sync_every_min", minutes)

  /**
   * Запускает [sync] каждые выбранные минуты; при смене интервала цикл начинается заново.
   * Ошибки обмена, кроме отмены, пропускаются.
   */
  suspend fun every(
    minutes: Flow<Int>,
    minuteMs: Long = 60_000L,
    sync: suspend () -> Unit,
  ) {
    // Repeats don't restart the wait; a new value cancels the running loop.
    minutes.map { this@SyncAuto.minutes(it) }.distinctUntilChanged().collectLatest { chosen ->
      if (chosen == 0) return@collectLatest
      while (true) {
        // The first sync waits a full interval: at 5 minutes, 300,000 ms.
        delay(chosen * minuteMs)
        // Cancellation is rethrown so the loop can stop; other failures wait for the next tick.
        try { sync() } catch (e: CancellationException) { throw e } catch (_: Exception) {}
      }
    }
  }

  /** Отпечаток файлов (имя, длина и хеш каждого) вместе с длиной и хешем локального состояния. */
  fun print(files: List<Pair<String, String?>>, local: SyncState): String {
    val own = SyncCodec.encode(local.content())
    // Sorting by name keeps the print independent of file order; null text prints as null.null.
    val remote = files.sortedBy { it.first }.joinToString("|") { (name, text) ->
      "$name:${text?.length}.${text?.hashCode()}"
    }
    return "$remote#${own.length}.${own.hashCode()}"
  }
}
