package galvinix.app.notes

// Undo history for editing a note's title and text. Changes to the same field that come within `burstMs`
// of each other count as one step; at most `maxSteps` steps are kept, dropping the oldest.
class NoteUndo(
    private val burstMs: Long = BURST_MS,
    private val maxSteps: Int = MAX_STEPS,
) {
    // Each step holds both fields (title to text) as they were before the step began.
    private val history = ArrayDeque<Pair<String, String>>()

    private var lastTyped = 0L

    private var lastField = 0

    val canUndo: Boolean
        get() = history.isNotEmpty()

    // Records the state before a change to `field`, unless the change continues the current burst.
    fun keep(field: Int, title: String, text: String, nowMs: Long) {
        // Gaps are measured from the last change, not from the step's start, so text edits at 0,
        // 800 and 1700 ms make one step. An empty history or a switch of field always starts a new
        // one.
        val continuing = history.isNotEmpty() && field == lastField && nowMs - lastTyped <= burstMs
        if (!continuing) {
            history.addLast(title to text)
            // Past the cap, the oldest step goes.
            if (history.size > maxSteps) history.removeFirst()
        }
        lastTyped = nowMs
        lastField = field
    }

    // Removes the latest step and returns the state to put back, or null when there is none.
    fun undo(): Pair<String, String>? {
        val previous = history.removeLastOrNull() ?: return null
        lastField = 0 // the next change always starts a new step
        return previous
    }

    companion object {
        // Field ids; 0 means no field.
        const val TITLE = 1

        const val TEXT = 2

        const val BURST_MS = 1000L

        const val MAX_STEPS = 100
    }
}
