package galvinix.app.ui

/** Looks up display text by key, formatted with the given arguments. */
fun interface TextSource {
    /**
     * The single abstract member lets a lambda implement this; plural falls back to it.
     */
    fun text(key: String, vararg args: Any): String

    /** Quantity-dependent text; by default falls back to [text]. */
    fun plural(key: String, n: Int, vararg args: Any): String = text(key, *args)
}
