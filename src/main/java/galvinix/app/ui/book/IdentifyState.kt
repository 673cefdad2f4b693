package galvinix.app.ui.book

/**
 * Pure description of the per-book identify oneshot's UI state, lifted out of the screen so the
 * subscription logic (which run matters, how to read its outcome) is a unit-testable total
 * function.
 */
data class IdentifyState(val identifying: Boolean, val error: String?, val outcome: Pair<String, Int>?) {
    /** The run succeeded AND offers candidates to choose from. */
    val offersChoice: Boolean
        get() = !identifying && error == null && (outcome?.let { (s, c) -> outcomeKind(s, c) == Outcome.FOUND } ?: false)

    /** What a finished run found. A "found, review" outcome carries candidates to choose from. */
    enum class Outcome { AGREED, FOUND, NONE }
    companion object {
        val IDLE = IdentifyState(false, null, null)

        /**
         * IDENTIFIED wins whatever the count; otherwise any candidate means FOUND, e.g. count 3 is
         * FOUND and count 0 is NONE.
         */
        fun outcomeKind(status: String, candidates: Int): Outcome = when {
            status == "IDENTIFIED" -> Outcome.AGREED
            candidates > 0 -> Outcome.FOUND
            else -> Outcome.NONE
        }

        /** Total over a book's identify runs. [requestedId] is the one we launched: only its outcome counts. */
        fun of(runs: List<IdentifyRun>, requestedId: String?): IdentifyState {
            // Any queued or running run keeps the state busy, even one that is not requestedId.
            val identifying = runs.any { it.phase == IdentifyRun.Phase.ENQUEUED || it.phase == IdentifyRun.Phase.RUNNING }
            val mine = requestedId?.let { rid -> runs.firstOrNull { it.id == rid } }
            val error = mine?.takeIf { it.phase == IdentifyRun.Phase.FAILED }?.error
            // A success with a null status gives no outcome, and a null requestedId never yields
            // an error or outcome.
            val outcome = mine?.takeIf { it.phase == IdentifyRun.Phase.SUCCEEDED }
                ?.status?.let { it to mine.candidates }
            return IdentifyState(identifying, error, outcome)
        }
    }
}
