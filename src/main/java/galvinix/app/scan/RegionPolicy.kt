package galvinix.app.scan

import galvinix.core.discover.Regions
import galvinix.core.discover.SearchPolicy

/**
 * The bridge between the stored country preference and the detector's [SearchPolicy].
 *
 * A blank preference means “no explicit region”; a blank or unknown preference falls back to
 * the user's locale.
 */
object RegionPolicy {

    /**
     * The policy the detector should run with for the [stored] preference, or the policy for
     * [localeTag] when the preference is blank or unknown.
     */
    fun of(stored: String?, localeTag: String): SearchPolicy {
        val country = stored.takeIf { !it.isNullOrBlank() }
        // A blank preference reaches forCountry as null. Whenever forCountry returns null, the
        // locale decides.
        return Regions.forCountry(country) ?: Regions.forLocale(localeTag)
    }

    /** The region itself, or `""` when the preference is unset or unknown. */
    fun clean(stored: String?): String {
        val country = stored.takeIf { !it.isNullOrBlank() }
        // Unlike of, this has no locale fallback. An unknown stored value therefore becomes an
        // empty string.
        return Regions.forCountry(country)?.region ?: ""
    }
}
