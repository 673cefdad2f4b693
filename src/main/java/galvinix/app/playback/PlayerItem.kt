package galvinix.app.playback

/** A playable item with its display metadata. */
data class PlayerItem(
    val uri: String,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUri: String?,
    val extension: String = "",
)
