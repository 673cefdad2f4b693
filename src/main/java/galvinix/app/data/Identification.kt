package galvinix.app.data

import galvinix.core.Detection
import galvinix.core.DetectionStatus
import galvinix.core.model.Candidate
import galvinix.core.model.ConfirmedFile
import galvinix.core.model.Discovery

import java.text.Normalizer
import java.util.Locale

/**
 * The identity rules for books: applying, reverting and merging identities. Each rule is a
 * pure function of its inputs.
 */
object Identification {

    /** The confidence label meaning the user confirmed the identity. */
    const val CONFIRMED = "CONFIRMED"

    /** The source named on a candidate the user accepted. */
    const val ACCEPTED_SOURCE = "user"

    /** Adopt the user's confirmed identity: the confirmation's fields replace the book's
     * (its language only when it states one), and the book is marked identified with
     * [CONFIRMED] confidence. */
    fun apply(book: BookEntity, c: ConfirmationEntity): BookEntity =
        book.copy(
            title = c.title, subtitle = c.subtitle, authors = c.authors, narrators = c.narrators,
            series = c.series, sequence = c.sequence, year = c.year, language = c.language ?: book.language,
            identified = true, confidence = CONFIRMED, form = c.form
        )

    /** Drop the confirmed identity: the title falls back to the location's display name,
     * the other identity fields are cleared and the confidence returns to LOW. */
    fun revert(book: BookEntity): BookEntity =
        book.copy(
            title = SnapshotMapper.displayName(book.location, book.locationKind), subtitle = null, authors = "",
            narrators = "", series = null, sequence = null, year = null, identified = false, confidence = "LOW",
            form = null
        )

    /**
     * Carry a detection's identity results into the existing book instead of replacing the
     * row: only the identity fields, notes, candidates and file description are taken from
     * [detected]; everything else stays as [existing] has it.
     */
    fun merge(existing: BookEntity, detected: BookEntity): BookEntity =
        existing.copy(
            title = detected.title,
            subtitle = detected.subtitle,
            authors = detected.authors,
            narrators = detected.narrators,
            series = detected.series,
            sequence = detected.sequence,
            year = detected.year,
            language = detected.language,
            identified = detected.identified,
            confidence = detected.confidence,
            form = detected.form,
            notes = detected.notes,
            candidatesJson = detected.candidatesJson,
            fileDescription = detected.fileDescription
        )

    /** The book's current identity as a candidate accepted by the user, at full confidence. */
    fun accepted(book: BookEntity): Candidate = Candidate(
        title = book.title,
        authors = book.authorList,
        narrators = book.narratorList,
        series = book.series,
        sequence = book.sequence,
        year = book.year,
        language = book.language,
        form = book.form,
        source = ACCEPTED_SOURCE, score = 1.0, reason = "accepted by the user"
    )

    /**
     * Fill [pick]'s empty authors, narrators, series, sequence, year and language from the other
     * candidates with the same folded title. Values [pick] already carries stay; otherwise the
     * first sibling with a non-empty value wins. [pick] itself is excluded both by identity and
     * by equality.
     */
    fun enrich(pick: Candidate, candidates: List<Candidate>): Candidate {
        // Folding makes titles compare equal across case, accents and punctuation; "Łódź Tales!"
        // and "lodz tales" both fold to "lodz tales".
        val key = fold(pick.title)
        // Equality also drops exact copies of pick, which could only supply values pick already
        // has.
        val siblings = candidates.filterNot { it === pick || it == pick }
            .filter { fold(it.title) == key }
        // With no siblings the same instance comes back, not a copy.
        if (siblings.isEmpty()) return pick
        /** First non-empty value from [pick], then from the siblings in order. */
        fun <T : Any> enrichFirst(get: (Candidate) -> T?, empty: (T) -> Boolean): T? =
            get(pick)?.takeIf { !empty(it) } ?: siblings.firstNotNullOfOrNull { s -> get(s)?.takeIf { !empty(it) } }
        // When neither pick nor any sibling has a value, authors and narrators become empty lists
        // while the optional fields become null; a blank series on pick therefore ends as null.
        return pick.copy(
            authors = enrichFirst({ it.authors }, List<String>::isEmpty).orEmpty(),
            narrators = enrichFirst({ it.narrators }, List<String>::isEmpty).orEmpty(),
            series = enrichFirst({ it.series }, String?::isNullOrBlank),
            sequence = enrichFirst({ it.sequence }, String?::isNullOrBlank),
            year = enrichFirst({ it.year }, String?::isNullOrBlank),
            language = enrichFirst({ it.language }, String?::isNullOrBlank)
        )
    }

    /** Matching form for titles and names: diacritics stripped (NFD), lower-cased, runs of
     * non-alphanumeric characters folded to single spaces, and trimmed. */
    private fun fold(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "")
            // NFD does not decompose Ł/ł: it is a letter of its own, not a base plus a
            // combining stroke, so it is folded by hand.
            .replace('Ł', 'L').replace('ł', 'l')
            .lowercase(Locale.ROOT).replace("[^\\p{L}\\p{N}]+".toRegex(), " ").trim()

    /**
     * When online and both books are identified, a detected identity that agrees with the
     * existing one (same folded title, same set of folded authors) settles [detected]'s
     * confidence to HIGH, unless the existing book is already CONFIRMED or HIGH. Otherwise
     * [detected] is returned unchanged.
     */
    fun settleIfAgreed(existing: BookEntity, detected: BookEntity, online: Boolean): BookEntity =
        when {
            // The checks run in order; the first that fails returns detected untouched, so offline
            // results never change confidence.
            !online || !existing.identified || !detected.identified -> detected
            // An existing CONFIRMED or HIGH book leaves detected as it is, with its own
            // confidence, not raised to HIGH.
            existing.confidence == CONFIRMED || existing.confidence == "HIGH" -> detected
            // Titles must also agree after folding before authors are compared.
            fold(existing.title) != fold(detected.title) -> detected
            // Set comparison ignores author order and repeats, so ["X Y", "Z"] agrees with ["z",
            // "x-y"].
            existing.authorList.map(::fold).toSet() != detected.authorList.map(::fold).toSet() -> detected
            else -> detected.copy(confidence = "HIGH")
        }

    /** True when a detection that came back identified reports the same work the backend
     * verified: the titles match after [fold], and the authors match as folded SETS, so
     * their order does not matter. */
    fun verified(d: Detection, checked: Discovery?): Boolean {
        // No discovery, or one without a verified title, is never verified.
        val t = checked?.verifiedTitle ?: return false
        // A book attached to a detection whose status is not IDENTIFIED never counts as verified.
        val book = d.book?.takeIf { d.status == DetectionStatus.IDENTIFIED } ?: return false
        // A missing detected title gives null, which never equals a folded string, so the result
        // is false.
        return book.title?.let(::fold) == fold(t) &&
            book.authors.map(::fold).toSet() == checked.verifiedAuthors.map(::fold).toSet()
    }

    /** The confirmations as a [ConfirmedFile], each placed at the location [locationByKey]
     * gives for its book key; confirmations whose key has no location are dropped. */
    fun confirmedFile(confirmations: List<ConfirmationEntity>, locationByKey: Map<String, String>): ConfirmedFile =
        ConfirmedFile(
            confirmations.mapNotNull { c ->
                (locationByKey[c.bookKey] ?: return@mapNotNull null).let(c::toConfirmed)
            }
        )
}
