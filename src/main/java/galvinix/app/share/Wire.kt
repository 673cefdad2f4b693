package galvinix.app.share

/** Version of the share wire protocol. */
const val SHARE_PROTOCOL = 1
