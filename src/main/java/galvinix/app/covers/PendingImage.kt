package galvinix.app.covers

/** An image offered for a book but not stored yet: one that [CoverDownloads] would fetch. */
typealias PendingImage = CoverPolicy.Image
