package galvinix.app.ui.book

/** Status of a single per-book identify work item. */
data class IdentifyRun(val id: String, val phase: Phase, val error: String? = null,
        val status: String? = null, val candidates: Int = 0) {
    /**
     * OTHER counts as neither in progress nor finished in IdentifyState.
     */
    enum class Phase { ENQUEUED, RUNNING, SUCCEEDED, FAILED, OTHER }
}
