package galvinix.core.discover

/** Where online searches look: [region] is an upper-case country code such as "US" or "DE". */
data class SearchPolicy(val region: String)
