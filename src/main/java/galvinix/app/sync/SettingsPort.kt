package galvinix.app.sync

import kotlinx.serialization.json.JsonElement

/**
 * То, через что обмен настройками работает с прибором:
 *
 *  - [program] - какая программа стоит на приборе (см. [SettingsProgram]).
 *  - [values] - текущие значения настроек.
 *  - [apply] - принять значения.
 *  - [ledger]/[saveLedger] - прочитать и сохранить журнал обмена.
 */
interface SettingsPort {
  val program: SettingsProgram

  suspend fun values(): Map<String, JsonElement>
  /**
   * Takes the same name-to-JSON map shape that values returns.
   */
  suspend fun apply(values: Map<String, JsonElement>)

  /**
   * The ledger is read and saved as one whole list.
   */
  suspend fun ledger(): List<SyncSetting>
  suspend fun saveLedger(list: List<SyncSetting>)

  /** Приводит значение настройки к общему виду; по умолчанию оставляет как есть. */
  fun normalize(name: String, value: JsonElement): JsonElement = value
}
