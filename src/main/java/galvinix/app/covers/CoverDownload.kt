package galvinix.app.covers

/** The "Automatic download" setting shared by covers, descriptions and ratings: whether they are
 *  fetched online without being asked. */
enum class CoverDownload {
    NEVER,
    ALWAYS,
}
