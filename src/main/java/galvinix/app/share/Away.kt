package galvinix.app.share

/** Why a followed library is away. */
enum class Away { UNREACHABLE, NEEDS_CODE }
