/*
 * Applies edits to the equalizer state held in PlaybackPrefs, and each edit function returns a new
 * prefs built with copy. Names always pass through cleanName and are matched case-insensitively.
 * Gains go through Equalizer.clampGains before they are stored. The custom curve is shaped by
 * setBand, reset and copyToCustom, stored into savedCurves by save or trySave, and brought back by
 * load.
 */
package galvinix.app.playback

/**
 * Pure edits to the persisted equalizer settings in [PlaybackPrefs]; saved
 * curves are capped at [MAX_SAVED] and names at [MAX_NAME] characters.
 */
object EqualizerEdits {
    const val MAX_SAVED = 50
    const val MAX_NAME = 40

    data class SaveResult(val saved: Boolean, val exists: Boolean)

    /**
     * Collapses whitespace runs to one space, trims, cuts to MAX_NAME, then trims again because
     * the cut can end on a space; for example "  Bass   Boost " becomes "Bass Boost".
     */
    fun cleanName(name: String): String =
        name.replace("\\s+".toRegex(), " ").trim().take(MAX_NAME).trim()

    fun overwritesCustom(prefs: PlaybackPrefs): Boolean =
        Equalizer.clampGains(prefs.customGains).any { it != 0 }

    /** Seed Custom from [profile]'s current gains and give it [name]. */
    fun copyToCustom(prefs: PlaybackPrefs, profile: EqProfile, name: String): PlaybackPrefs =
        prefs.copy(
            customGains = Equalizer.gainsOf(profile, prefs.customGains),
            customName = cleanName(name),
        )

    /**
     * A band index that matches no position leaves the gains as they were, and the result goes
     * through clampGains again so db gets the same treatment as the stored gains.
     */
    fun setBand(prefs: PlaybackPrefs, band: Int, db: Int): PlaybackPrefs =
        prefs.copy(
            customGains = Equalizer.clampGains(
                Equalizer.clampGains(prefs.customGains).mapIndexed { i, g -> if (i == band) db else g },
            ),
        )

    fun reset(prefs: PlaybackPrefs): PlaybackPrefs =
        prefs.copy(customGains = Equalizer.clampGains(emptyList()), customName = "")

    fun saved(prefs: PlaybackPrefs, name: String): SavedCurve? {
        val cleaned = cleanName(name)
        return prefs.savedCurves.firstOrNull { it.name.equals(cleaned, ignoreCase = true) }
    }

    fun save(prefs: PlaybackPrefs, name: String): PlaybackPrefs {
        val cleaned = cleanName(name)
        // A name that cleans to empty is ignored and prefs is returned unchanged.
        if (cleaned.isEmpty()) return prefs
        val curve = SavedCurve(cleaned, Equalizer.clampGains(prefs.customGains))
        val at = prefs.savedCurves.indexOfFirst { it.name.equals(cleaned, ignoreCase = true) }
        // A matching name is replaced in place and keeps its position; a new name is appended, and
        // takeLast drops the oldest, so a 51st curve evicts the first.
        val next = if (at >= 0) {
            prefs.savedCurves.toMutableList().also { it[at] = curve }
        } else {
            (prefs.savedCurves + curve).takeLast(MAX_SAVED)
        }
        return prefs.copy(customName = cleaned, savedCurves = next)
    }

    fun trySave(
        prefs: PlaybackPrefs,
        name: String,
        replace: Boolean,
    ): Pair<PlaybackPrefs, SaveResult> {
        val exists = saved(prefs, name) != null
        // Saving needs a nonempty cleaned name, and the name must be new or replace must be set;
        // SaveResult reports both the outcome and whether the name was taken.
        val ok = cleanName(name).isNotEmpty() && (!exists || replace)
        return (if (ok) save(prefs, name) else prefs) to SaveResult(ok, exists)
    }

    fun load(prefs: PlaybackPrefs, name: String): PlaybackPrefs {
        val curve = saved(prefs, name) ?: return prefs
        return prefs.copy(
            customGains = Equalizer.clampGains(curve.gains),
            customName = curve.name,
        )
    }

    fun delete(prefs: PlaybackPrefs, name: String): PlaybackPrefs {
        val curve = saved(prefs, name) ?: return prefs
        return prefs.copy(savedCurves = prefs.savedCurves - curve)
    }

    fun clean(prefs: PlaybackPrefs): PlaybackPrefs {
        val seen = HashSet<String>()
        val cleaned = prefs.savedCurves.mapNotNull { curve ->
            val name = cleanName(curve.name)
            // seen.add returns false for a repeated lowercase name, so the first curve with a name
            // is kept and later duplicates are dropped.
            if (name.isEmpty() || !seen.add(name.lowercase())) null
            else SavedCurve(name, Equalizer.clampGains(curve.gains))
        }
        return prefs.copy(
            customGains = Equalizer.clampGains(prefs.customGains),
            customName = cleanName(prefs.customName),
            savedCurves = cleaned.takeLast(MAX_SAVED),
        )
    }
}
