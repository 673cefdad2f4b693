package galvinix.app.sync

import kotlinx.serialization.Serializable

/**
 * Ergebnis eines Sync-Durchlaufs.
 *
 * @property at          Zeitpunkt des Durchlaufs; 0, wenn es noch keinen gültigen gab.
 * @property error       was nicht gelang, oder null.
 */
@Serializable
data class SyncReport(
    val at: Long,
    val devices: List<String> = emptyList(),
    val written: List<Long> = emptyList(),
    val changed: Int = 0,
    val progressChanged: List<String> = emptyList(),
    val damaged: List<String> = emptyList(),
    val newer: List<String> = emptyList(),
    val clockAhead: List<String> = emptyList(),
    val error: Error? = null,
) {
    /** Warum der Durchlauf scheiterte. */
    enum class Error {
        /**
         * failed() drops a previous report with FOLDER, DAMAGED, NEWER or LIBRARY and returns an
         * empty one with at = 0.
         */
        FOLDER,

        /**
         * failed() keeps a previous WRITE report's time and lists, as it does for null and FAILED,
         * and only sets error to FAILED.
         */
        WRITE,

        DAMAGED,

        NEWER,

        LIBRARY,

        FAILED,
    }

    companion object {
        /**
         * Bericht für einen gescheiterten Durchlauf. Ein vorheriger Bericht mit
         * gültigem Zeitpunkt und ohne Fehler, mit `WRITE` oder `FAILED` bleibt
         * erhalten und wird nur als `FAILED` markiert; sonst entsteht ein leerer.
         */
        fun failed(previous: SyncReport?): SyncReport =
            previous
                ?.takeIf { it.at > 0 && (it.error == null || it.error == Error.WRITE || it.error == Error.FAILED) }
                ?.copy(error = Error.FAILED)
                ?: SyncReport(at = 0, error = Error.FAILED)
    }
}
