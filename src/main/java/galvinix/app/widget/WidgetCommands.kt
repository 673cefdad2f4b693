package galvinix.app.widget

import galvinix.app.library.BookRef
import galvinix.app.playback.PlayerController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/** Ein Widget-Tap in die bestehende Playback-Welt übersetzen (schmaler Bridge-Layer). */
object WidgetCommands {
    /** Serialisiert die Widget-Taps: ein Kommando wird erst verarbeitet, wenn das vorige fertig ist. */
    private val taps = Mutex()

    private const val LOAD_WAIT_MS = 5_000L

    /**
     * The lock is held through the whole load wait, so a tap arriving meanwhile runs only after
     * the book appears in the state or LOAD_WAIT_MS expires.
     */
    suspend fun run(c: PlayerController, command: WidgetCommand, shown: BookRef?) = taps.withLock {
        runOne(c, command, shown)
    }

    private suspend fun runOne(c: PlayerController, cmd: WidgetCommand, shown: BookRef?) {
        val unloaded = c.state.value.bookKey == null
        // Ohne geladenes Medium wird das im Widget angezeigte Buch geladen; nur PLAY startet
        // dabei sofort die Wiedergabe. Ohne angezeigtes Buch passiert nichts.
        if (unloaded) {
            if (shown == null) return
            c.load(shown, autoPlay = cmd == WidgetCommand.PLAY)
            // Warten, bis der State das geladene Buch zeigt – höchstens LOAD_WAIT_MS, sonst abbrechen.
            withTimeoutOrNull(LOAD_WAIT_MS) {
                // Key and library must both match; the same key in another library keeps waiting.
                c.state.first { it.bookKey == shown.key && it.library == shown.library }
            } ?: return
            if (cmd == WidgetCommand.PLAY) return // load(autoplay = true) spielt bereits ab
        }
        val playing = c.state.value.isPlaying
        when (cmd) {
            // playPause is called only when stopped, so a repeated PLAY never pauses.
            WidgetCommand.PLAY -> if (!playing) c.playPause()
            WidgetCommand.PAUSE -> if (playing) c.pause()
            WidgetCommand.SKIP_BACK -> c.skipBack()
            WidgetCommand.SKIP_FORWARD -> c.skipForward()
            WidgetCommand.PREVIOUS_CHAPTER -> c.previousChapter()
            WidgetCommand.NEXT_CHAPTER -> c.nextChapter()
        }
    }
}
