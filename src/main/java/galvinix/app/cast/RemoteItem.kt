package galvinix.app.cast

/** One item as the speaker sees it. */
data class RemoteItem(
  val url: String,
  val mimeType: String,
  val title: String,
  val artist: String,
  val album: String,
  val coverUrl: String?,
)
