package galvinix.app.sync

/** The default sync gate of [SyncEngine]: the default [SyncKinds]. */
class DefaultKinds : suspend () -> SyncKinds {
    /**
     * Builds a new SyncKinds with its defaults on every call.
     */
    override suspend fun invoke(): SyncKinds = SyncKinds()
}
