package galvinix.core

import galvinix.core.model.DiscoveryFile

/**
 * The outcome of [DetectionService.detect]: the books found, a [report] whose `results[i]`
 * belongs to `detections[i]`, what was looked up ([discovery], null when nothing was) and what
 * the pass could use.
 */
data class DetectionResult(
    val detections: List<Detection>,
    val report: Report,
    val discovery: DiscoveryFile?,
    val capability: Capability,
)
