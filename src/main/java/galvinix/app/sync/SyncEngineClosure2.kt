package galvinix.app.sync

/** The default sync gate of [SyncEngine]: the default [SyncKinds]. */
class SyncEngineClosure2 : suspend () -> SyncKinds {
    override suspend fun invoke(): SyncKinds = SyncKinds()
}
