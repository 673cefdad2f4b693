/*
 * Checks how Regions maps a country code or a locale tag to a region.
 */
package galvinix.core.discover

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class RegionsTest {

    @Test
    fun `forCountry cleans a known country and gives null for none or an unknown one`() {
        // Spaces are trimmed and case is ignored.
        assertEquals("DE", Regions.forCountry(" de ")?.region)
        // "uk" is taken as GB.
        assertEquals("GB", Regions.forCountry("uk")?.region)
        assertNull(Regions.forCountry(null))
        assertNull(Regions.forCountry(""))
        assertNull(Regions.forCountry("XX"))
    }

    @Test
    fun `forLocale takes the country, else the language's home, else the default`() {
        assertEquals("CA", Regions.forLocale("fr-CA").region)
        assertEquals("DE", Regions.forLocale("de-AT").region)
        // PL gives no region here, so the default US is used.
        assertEquals("US", Regions.forLocale("pl-PL").region)
    }
}
