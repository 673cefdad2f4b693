package galvinix.app.share

/** A shared library found on the local network: its id and name from the announcement, and where it answers. */
data class FoundLibrary(val id: String, val name: String, val host: String, val port: Int)
