/*
 * Adapts a flow of library snapshots into a flow of just their rating lists, with one emission for
 * each upstream snapshot.
 */
package galvinix.app.library

import galvinix.app.data.RatingEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Projection pure : sous-ensemble ratings de chaque Snapshot émis.
 */
internal class SnapshotRatingsFlow(
    private val upstream: Flow<SnapshotBooks.Snapshot>,
) : Flow<List<RatingEntity>> {

    override suspend fun collect(collector: FlowCollector<List<RatingEntity>>) {
        // Nothing is filtered or deduplicated, so consecutive equal rating lists are emitted
        // again.
        upstream.collect { snapshot -> collector.emit(snapshot.ratings) }
    }
}
