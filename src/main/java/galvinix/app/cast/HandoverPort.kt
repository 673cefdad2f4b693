package galvinix.app.cast

import galvinix.app.playback.PlayerItem
import galvinix.app.playback.PlayerPort

/**
 * Routes the player calls to the current device and remembers the
 * loaded items.
 */
class HandoverPort(initial: PlayerPort) : PlayerPort {
    var current: PlayerPort = initial
        private set

    var items: List<PlayerItem> = emptyList()
        private set

    /**
     * Swap devices, carrying the loaded items, position and effects across.
     * [arrivePaused] leaves the book paused on the new device instead of
     * resuming it.
     */
    fun switchTo(next: PlayerPort, arrivePaused: Boolean = false) {
        val old = current
        // Switching to the device already current does nothing, so position and effects are not
        // re-applied.
        if (next === old) return
        // This changes even when nothing is loaded, so a later setItems goes straight to the new
        // device.
        current = next
        // Item movement only once something was loaded.
        if (items.isEmpty()) return
        val wasPlaying = old.isPlaying
        // Pin the reported index in range before handing over.
        val reported = old.currentItemIndex
        // A device can report an index outside the list. For example, index 7 with 5 items becomes
        // 4.
        val index = reported.coerceIn(0, items.lastIndex)
        // The captured position is only meaningful on the reported item;
        // otherwise start the item from the beginning.
        val position = if (index == reported) old.positionMs else 0L
        // The old device is paused so it does not keep playing after the handover.
        if (wasPlaying) old.pause()
        next.setItems(items, index, position)
        // Transfer the effects too, else a switch resets them.
        next.speed = old.speed
        next.skipSilence = old.skipSilence
        next.boostDb = old.boostDb
        next.equalizer = old.equalizer
        next.balance = old.balance
        next.volume = old.volume
        // Resumes only if the old device was playing, so a paused book stays paused.
        if (wasPlaying && !arrivePaused) next.play()
    }

    // --- PlayerPort ---------------------------------------------------
    override fun setItems(items: List<PlayerItem>, startIndex: Int, startMs: Long) {
        // The list is kept here so switchTo can replay it on the next device.
        this.items = items
        current.setItems(items, startIndex, startMs)
    }

    override fun play() = current.play()
    override fun pause() = current.pause()
    override fun seekTo(index: Int, ms: Long) = current.seekTo(index, ms)

    override fun retitle(index: Int, title: String) {
        // Kept in step so a later switch carries the new title.
        items = items.mapIndexed { i, item -> if (i == index) item.copy(title = title) else item }
        current.retitle(index, title)
    }

    override var speed: Float
        get() = current.speed
        set(value) { current.speed = value }

    override var skipSilence: Boolean
        get() = current.skipSilence
        set(value) { current.skipSilence = value }

    override var boostDb: Int
        get() = current.boostDb
        set(value) { current.boostDb = value }

    override var equalizer: List<Int>
        get() = current.equalizer
        set(value) { current.equalizer = value }

    override var balance: Int
        get() = current.balance
        set(value) { current.balance = value }

    override var volume: Float
        get() = current.volume
        set(value) { current.volume = value }

    override val positionMs: Long get() = current.positionMs
    override val currentItemIndex: Int get() = current.currentItemIndex
    override val isPlaying: Boolean get() = current.isPlaying
}
