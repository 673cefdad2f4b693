/*
 * Reconciles a ledger of synced settings with the values the port shows on this device and with
 * states read from other devices. Each ledger entry holds a name, a value, a stamp and a device
 * id. Every public method takes the same mutex, and most call stamp first so that local edits get
 * a stamp before any merge. Merges pick a winner for each name, write the sorted ledger only when
 * it changed, and only then apply the changed values. A failed apply rolls the ledger back to its
 * earlier list, and snapshot with the two restore overloads gives undo.
 */
package galvinix.app.sync

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement

/**
 * Keeps the ledger of synced settings in step with the values this device shows.
 */
class SettingsSync(
    internal val port: SettingsPort,
    private val deviceId: String,
    private val clock: () -> Long,
) {
    /**
     * The mutex is not reentrant, so the private helpers never lock it and only the public methods
     * take it.
     */
    private val mutex = Mutex()
    private val names = SyncedSettings.of(port.program).toSet()

    /**
     * Two values count as equal when their normalized forms match, so two encodings of the same
     * setting do not look like a change.
     */
    private fun same(name: String, a: JsonElement, b: JsonElement): Boolean =
        port.normalize(name, a) == port.normalize(name, b)

    private suspend fun own(): Map<String, JsonElement> =
        port.values().filterKeys { it in names }

    /**
     * True for a synced name whose shown value is missing or differs after normalizing; a name
     * outside names is never marked for applying.
     */
    private fun differs(
        name: String,
        value: JsonElement,
        shown: Map<String, JsonElement>,
    ): Boolean = name in names && shown[name]?.let { !same(name, value, it) } != false

    internal suspend fun save(before: List<SyncSetting>, entries: Collection<SyncSetting>) {
        // Sorting gives a stable order, so a stored ledger in that order compares equal to next
        // and nothing is written when no entry changed.
        val next = entries.sortedWith(LedgerSettingOrder())
        if (next != before) port.saveLedger(next)
    }

    private suspend fun saveThenApply(
        before: List<SyncSetting>,
        entries: Collection<SyncSetting>,
        apply: Map<String, JsonElement>,
    ) {
        // The ledger is written before applying, so when apply fails the rollback goes back to
        // before instead of leaving new stamps over old values.
        save(before, entries)
        if (apply.isEmpty()) return
        try {
            port.apply(apply)
        } catch (error: Throwable) {
            // Clean-up runs even if the caller is cancelled, then the error goes on.
            withContext(NonCancellable, LedgerRollback(this, before))
            throw error
        }
    }

    /**
     * A name seen for the first time gets stamp 0 and does not count as a write; a changed value
     * gets the clock time and this device. Returns true only when an existing entry changed.
     */
    private suspend fun stamp(): Boolean {
        val before = port.ledger()
        val ledger = before.associateBy { it.name }.toMutableMap()
        val at = clock()
        val values = own()
        var wrote = false
        for ((name, value) in values) {
            val kept = ledger[name]
            when {
                kept == null -> ledger[name] = SyncSetting(name, value, 0L, deviceId)
                !same(name, value, kept.value) -> {
                    ledger[name] = SyncSetting(name, value, at, deviceId); wrote = true
                }
            }
        }
        save(before, ledger.values)
        return wrote
    }

    suspend fun record(): Boolean = mutex.withLock { stamp() }

    /** Stamps the own values, then returns the ledger. */
    suspend fun current(): List<SyncSetting> = mutex.withLock { stamp(); port.ledger() }

    /**
     * Adopt every newer name and apply the values that differ from the shown ones;
     * returns the applied pairs.
     */
    suspend fun takeIn(merged: List<SyncSetting>, loadAt: Long? = null): Map<String, JsonElement> = mutex.withLock {
        stamp()
        val before = port.ledger()
        val ledger = before.associateBy { it.name }.toMutableMap()
        val shown = own()
        val apply = linkedMapOf<String, JsonElement>()
        for (incoming in merged) {
            val old = ledger[incoming.name]
            val winner = when {
                old == null -> incoming
                // With loadAt set, two entries still at stamp 0 meet: equal values keep old, while
                // different values take the incoming value stamped with loadAt for this device, so
                // loadAt 500 gives stamp 500.
                loadAt != null && old.at == 0L && incoming.at == 0L ->
                    if (same(incoming.name, incoming.value, old.value)) {
                        old
                    } else {
                        SyncSetting(incoming.name, incoming.value, loadAt, deviceId)
                    }
                // A local entry still at stamp 0 gives way to the incoming entry whenever loadAt
                // is set.
                loadAt != null && old.at == 0L -> incoming
                else -> SyncMerge.newerSetting(old, incoming)
            }
            // A winner equal to the old entry changes nothing and is neither stored nor applied.
            if (winner != old) {
                ledger[incoming.name] = winner
                if (differs(incoming.name, winner.value, shown)) {
                    apply[incoming.name] = winner.value
                }
            }
        }
        saveThenApply(before, ledger.values, apply)
        apply
    }

    /**
     * Describes the newest setting from the other devices, or null when there is none.
     */
    suspend fun offer(files: List<SyncState>): SettingsOffer? = mutex.withLock {
        val (others, merged) = folder(files)
        val mine = merged.filter { it.name in names }
        // Only entries from other devices can win; the result is null when no merged synced entry
        // came from elsewhere.
        val winner = mine.filter { it.deviceId != deviceId }
            .reduceOrNull { acc, item -> SyncMerge.newerSetting(acc, item) } ?: return@withLock null
        // In the plus, the right-hand map wins, so file-level device names replace names from
        // device lists. The offer falls back to the raw id, and a stamp of 0 becomes null.
        val deviceNames = others.flatMap { file -> file.devices.map { it.id to it.name } }
            .filter { it.second.isNotBlank() }
            .toMap() + others.filter { it.deviceName.isNotBlank() }.associate { it.deviceId to it.deviceName }
        val shown = own()
        SettingsOffer(deviceNames[winner.deviceId] ?: winner.deviceId, winner.at.takeIf { it > 0L }, mine.count { differs(it.name, it.value, shown) })
    }

    /** Take adopts every setting of the other devices; keep stamps every own value now. */
    suspend fun choose(take: Boolean, files: List<SyncState>) {
        mutex.withLock {
            val before = port.ledger()
            val ledger = before.associateBy { it.name }.toMutableMap()
            if (take) {
                val shown = own()
                val apply = linkedMapOf<String, JsonElement>()
                // Take copies every merged entry, including names outside names, but applies only
                // the synced ones that differ from the shown values.
                folder(files).second.forEach { setting ->
                    ledger[setting.name] = setting
                    if (differs(setting.name, setting.value, shown)) {
                        apply[setting.name] = setting.value
                    }
                }
                saveThenApply(before, ledger.values, apply)
            } else {
                // Keep stamps every own value with a single clock reading and this device, even
                // when a value is unchanged.
                val at = clock()
                own().forEach { (name, value) ->
                    ledger[name] = SyncSetting(name, value, at, deviceId)
                }
                save(before, ledger.values)
            }
        }
    }

    private fun folder(files: List<SyncState>): Pair<List<SyncState>, List<SyncSetting>> {
        val now = clock()
        // Files from this device are dropped, and each other file goes through clampFuture with
        // one shared now before its settings are folded in list order.
        val others = files.filterNot { it.deviceId == deviceId }.map { SyncMerge.clampFuture(it, now) }
        return others to others.fold(emptyList<SyncSetting>()) { acc, item -> SyncMerge.mergeSettings(acc, item.settings) }
    }

    /** Current stamps and values, for undo. */
    suspend fun snapshot(): SettingsBackup =
        mutex.withLock { stamp(); SettingsBackup(port.ledger(), own()) }

    suspend fun restore(backup: SettingsBackup) {
        mutex.withLock {
            val shown = own()
            val before = port.ledger()
            // The backup ledger replaces the stored one whole; values are compared raw here, not
            // normalized.
            val ledger = backup.ledger
            val apply = backup.values.filter { (name, value) ->
                name in names && shown[name] != value
            }
            saveThenApply(before, ledger, apply)
        }
    }

    /** Undo back to [before] for every name that still matches [loaded]. */
    suspend fun restore(before: SettingsBackup, loaded: SettingsBackup) {
        mutex.withLock {
            stamp()
            val stored = port.ledger()
            val ledger = stored.associateBy { it.name }.toMutableMap()
            val shown = own()
            val old = before.ledger.associateBy { it.name }
            val loadedLedger = loaded.ledger.associateBy { it.name }
            val winner = ledger.toMutableMap()
            val apply = linkedMapOf<String, JsonElement>()
            for (name in (old.keys + loadedLedger.keys).toSet()) {
                // A name is reverted only when both its ledger entry and its shown value are still
                // what the load left, so later edits are kept.
                if (ledger[name] != loadedLedger[name] || shown[name] != loaded.values[name]) continue
                val kept = old[name]
                // A name that the before ledger lacked is removed from the ledger.
                if (kept != null) winner[name] = kept else winner.remove(name)
                val value = before.values[name] ?: continue
                if (name in names && shown[name] != value) {
                    apply[name] = value
                }
            }
            saveThenApply(stored, winner.values, apply)
        }
    }

}
