package galvinix.app.ui

/**
 * The interface languages, with their plural rules. Plural *quantities* (one/few/many/other) are a
 * per-language rule, so they live in this function rather than being re-derived at every call site.
 */
object Languages {
    /** The supported interface languages. */
    val ALL = listOf("en", "pl", "de", "fr", "es", "ru")

    /** The supported language of a locale tag (lowercase, no region), or "en" when it isn't one we ship. */
    fun of(tag: String?): String {
        // Both '-' and '_' end the language part, so "pl-PL" and "PL_pl" both give "pl". Null and
        // unshipped tags such as "pt-BR" fall back to "en".
        val head = tag?.lowercase()?.substringBefore('-')?.substringBefore('_')
        return head?.takeIf { it in ALL } ?: "en"
    }

    /**
     * The Unicode plural-rule group for [n] in [lang]: "one", "few", "many" or "other".
     *
     * Only the languages we actually ship are covered — this is not a general CLDR
     * implementation.
     */
    fun quantity(lang: String, n: Int): String = when (lang) {
        // Polish: one (1 only), few (2–4, 22–24…), many (0, 5–21, 25–31…).
        "pl" -> when {
            n == 1 -> "one"
            // Numbers ending in 12–14 stay "many" even though they end in 2–4: 13 gives "many", 23
            // gives "few".
            n % 10 in 2..4 && n % 100 !in 12..14 -> "few"
            else -> "many"
        }
        // Russian: one (1, 21, 101…), few (2–4, 22–24…), many (0, 5–20, 25–30…).
        "ru" -> when {
            // 11 and 111 end in 1 but fall through to "many".
            n % 10 == 1 && n % 100 != 11 -> "one"
            n % 10 in 2..4 && n % 100 !in 12..14 -> "few"
            else -> "many"
        }
        // French: one covers 0 and 1.
        "fr" -> if (n == 0 || n == 1) "one" else "other"
        // Everything else: one only for exactly 1.
        else -> if (n == 1) "one" else "other"
    }
}
