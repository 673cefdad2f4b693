package galvinix.core

/** One book of a detection pass: [id] is the id of its Discovery item (the book's location). */
data class ReportItem(val id: String)
