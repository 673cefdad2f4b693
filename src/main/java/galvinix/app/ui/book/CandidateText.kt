package galvinix.app.ui.book

import galvinix.app.ui.TextSource
import galvinix.core.model.Candidate

/**
 * One candidate's meta line: every part present and nothing empty, joined
 * by " · ". The score is shown as a whole percentage.
 */
object CandidateText {
    /**
     * The score is scaled by 100 and truncated toward zero, so 0.876 shows as 87, not 88.
     */
    fun meta(c: Candidate, t: TextSource): String =
        listOfNotNull(
            c.source,
            c.year,
            c.language,
            t.text("book_candidate_score", (c.score * 100).toInt()),
            if (!c.verified) t.text("book_candidate_unverified") else null,
        ).joinToString(" · ")
}
