package galvinix.app.backup

import galvinix.app.sync.SettingsBackup
import galvinix.app.sync.SyncReport
import galvinix.app.sync.SyncState
import java.util.concurrent.atomic.AtomicReference

/** Loads the backup's covers, descriptions, picks and synced state, refreshes
 *  the touched books and collects each table's changes. If there were settings
 *  before, a snapshot of the loaded settings is taken last. */
internal class ApplyInTransaction(
    private val tables: LoadTables,
    private val pictures: BackupLoad.Pictures?,
    private val load: BackupLoad,
    private val backup: Backup?,
    private val takeTexts: Boolean,
    private val takePicks: Boolean,
    private val takeSynced: Boolean,
    private val report: AtomicReference<SyncReport?>,
    private val state: SyncState,
    private val books: HashSet<String>,
    private val changes: AtomicReference<List<TableChanges<*>>?>,
    private val settingsBefore: SettingsBackup?,
    private val settingsLoaded: AtomicReference<SettingsBackup?>,
) : suspend () -> Unit {
    /**
     * Runs as one body, presumably inside the caller's transaction.
     */
    override suspend fun invoke() {
        // Start watching every table before the first write.
        val watches = tables.all.map { it.watch() }
        // The backup must be non-null whenever pictures, texts or picks are requested, or these
        // lines throw.
        if (pictures != null) load.loadCovers(backup!!, pictures)
        if (takeTexts) load.loadDescriptions(backup!!)
        if (takePicks) load.loadPicks(backup!!)
        // The report is set only when synced state is taken; otherwise it keeps its earlier value.
        if (takeSynced) report.set(load.engine.load(state, BackupLoad.ALL))
        // Refresh the cached cover and description of every touched book.
        for (id in books) {
            load.repo.refreshCover(id)
            load.repo.refreshDescription(id)
        }
        // Collected after all writes, including the cover and description refreshes, so those
        // changes count too.
        changes.set(watches.map { it.changes() })
        // With no earlier settings, settingsLoaded is left untouched.
        if (settingsBefore == null) return
        val settings = load.settings
        if (settings == null) {
            // No settings sync on this build: nothing to snapshot.
            settingsLoaded.set(null)
            return
        }
        settingsLoaded.set(settings.snapshot())
    }
}
