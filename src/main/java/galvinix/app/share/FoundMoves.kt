package galvinix.app.share

/**
 * Passes on where found libraries are, once per new place: [tell] hears of each library whose host or
 * port changed since it last took one, and answers whether it knew the library; an unknown one is told
 * again on a later [seen].
 */
class FoundMoves(private val tell: (FoundLibrary) -> Boolean) {
    private val told = HashMap<String, Pair<String, Int>>()

    @Synchronized
    fun seen(now: List<FoundLibrary>) {
        for (found in now) {
            val place = found.host to found.port
            if (told[found.id] != place && tell(found)) told[found.id] = place
        }
    }
}
