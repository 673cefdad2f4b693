package galvinix.core

/** One [ReportItem] per detection, in the order of [DetectionResult.detections]. */
data class Report(val results: List<ReportItem>)
