package galvinix.app.backup

/**
 * The parts of a backup the user chose to load. [picks] also carries own stars and removed ratings;
 * [synced] is the synced state and settings (always taken from an old export), pre-ticked as
 * [LoadPreview.syncedDefault] says.
 */
data class LoadChoice(
    val covers: Boolean,
    val descriptions: Boolean,
    val picks: Boolean,
    val synced: Boolean,
)
