package galvinix.app.share

/**
 * Keeps the device awake and on its network while a share runs: [hold] when it starts,
 * [release] once it ends. One is made per run.
 */
interface ShareAwake {
    fun hold()
    fun release()
}
