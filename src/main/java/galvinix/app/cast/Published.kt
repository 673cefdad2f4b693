package galvinix.app.cast

/** The URLs the files are served at, with the cover URL if there is one. */
data class Published(val fileUrls: List<String>, val coverUrl: String?)
