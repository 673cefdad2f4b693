package galvinix.app.cast

/** What the server has to put on the wire: the mime type to announce, and the source to send. */
data class ServedFile(val mimeType: String, val source: MediaSource)
