package galvinix.app.cast

import galvinix.app.playback.PlayerController
import galvinix.app.playback.PlayerPort
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The cast handover between the phone and the speaker. [onSpeakerActive]
 * reports whether the speaker currently owns playback.
 */
class CastSessionCoordinator(
    private val handover: HandoverPort,
    private val phone: PlayerPort,
    private val speaker: () -> PlayerPort,
    private val controller: PlayerController,
    private val endSession: () -> Unit,
    private val onSpeakerActive: (Boolean) -> Unit,
    /** The library-level master switch, read at cast time. */
    private val libraryCasts: () -> Boolean = { true },
) {
    private val _state = MutableStateFlow(CastState())
    val state: StateFlow<CastState> = _state.asStateFlow()

    // tryEmit never suspends. The 8-slot buffer holds messages for slow collectors, and once it is
    // full, further messages are dropped.
    private val _messages = MutableSharedFlow<CastMessage>(extraBufferCapacity = 8)
    val messages: SharedFlow<CastMessage> = _messages.asSharedFlow()

    fun setAvailable(available: Boolean) {
        _state.value = _state.value.copy(available = available)
    }

    fun onSessionStarted(deviceName: String) {
        val items = handover.items
        // Unsupported file OR muted library: refuse the whole book —
        // pause and end the session.
        if (items.isNotEmpty() && (!CastRules.canCast(items) || !libraryCasts())) {
            controller.pause()
            _messages.tryEmit(CastMessage.CannotPlayBook)
            endSession()
            return
        }
        // Mark the speaker active before anything moves.
        onSpeakerActive(true)
        handover.switchTo(speaker(), arrivePaused = false)
        _state.value = _state.value.copy(deviceName = deviceName)
    }

    fun onSessionEnded(byUser: Boolean) {
        // With no device recorded there is no session to end, so stray or repeated calls do
        // nothing.
        val deviceName = _state.value.deviceName ?: return
        // Switch back first, so the phone holds the items before the controller is told playback
        // stopped.
        handover.switchTo(phone, arrivePaused = true)
        // The phone comes back paused.
        controller.onExternalPlayingChanged(false)
        onSpeakerActive(false)
        _state.value = _state.value.copy(deviceName = null)
        if (!byUser) _messages.tryEmit(CastMessage.Lost(deviceName))
    }

    /** Ends the session when a newly loaded book can't be cast. No-op while
     *  playing locally. */
    fun onBookLoaded() {
        if (_state.value.deviceName == null) return
        if (!CastRules.canCast(handover.items) || !libraryCasts()) {
            _messages.tryEmit(CastMessage.CannotPlayBook)
            endSession()
        }
    }
}
