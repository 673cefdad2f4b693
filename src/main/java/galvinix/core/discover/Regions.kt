package galvinix.core.discover

import java.util.Locale

/** The search regions: the countries with their own audiobook store. */
object Regions {

    /** Country codes with a store of their own. */
    private val COUNTRIES = setOf("US", "GB", "CA", "AU", "IN", "DE", "FR", "IT", "ES", "JP", "BR")

    /** Other names users give a country. */
    private val ALIASES = mapOf("UK" to "GB")

    /** The home country of a language, for a locale without a known country. */
    private val BY_LANGUAGE = mapOf(
        "en" to "US", "de" to "DE", "fr" to "FR", "it" to "IT", "es" to "ES", "ja" to "JP", "pt" to "BR",
    )

    /** The region used when nothing else fits. */
    private const val DEFAULT = "US"

    /** The policy for a country code (any case, blanks ignored), or null for none or an unknown one. */
    fun forCountry(country: String?): SearchPolicy? {
        val code = country?.trim()?.uppercase(Locale.ROOT) ?: return null
        val region = ALIASES[code] ?: code
        return if (region in COUNTRIES) SearchPolicy(region) else null
    }

    /**
     * The policy for a locale tag such as "de-AT" or "pt_BR": its country when that has a
     * store, else its language's home country, else [DEFAULT].
     */
    fun forLocale(localeTag: String): SearchPolicy {
        val locale = Locale.forLanguageTag(localeTag.trim().replace('_', '-'))
        return forCountry(locale.country)
            ?: BY_LANGUAGE[locale.language]?.let(::SearchPolicy)
            ?: SearchPolicy(DEFAULT)
    }
}
