/*
 * Preview outcome: Ok wraps a LoadPreview, Newer wraps a BackupMeta, and Damaged carries no data.
 */
package galvinix.app.backup

sealed interface PreviewResult {
    data class Ok(val preview: LoadPreview) : PreviewResult
    data class Newer(val meta: BackupMeta) : PreviewResult
    object Damaged : PreviewResult
}
