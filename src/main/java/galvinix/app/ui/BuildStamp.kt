package galvinix.app.ui

/**
 * A build stamp decoded for display: the exact commit, and its time — a bare `dev` version never
 * tells you which build you are actually running.
 */
data class BuildStamp(val commit: String, val time: String) {

    companion object {
        /** Name of the properties file the stamp is read from. */
        const val FILE = "build-stamp.properties"

        /** The `commit` and `time` entries, or null when either is missing or empty. */
        fun parse(text: String): BuildStamp? {
            // A repeated key keeps its last value, because toMap lets later pairs win.
            val values = text.lineSequence().mapNotNull { line -> parseLine(line) }.toMap()
            val commit = values["commit"].orEmpty()
            val time = values["time"].orEmpty()
            return if (commit.isNotEmpty() && time.isNotEmpty()) BuildStamp(commit, time) else null
        }

        /**
         * A window title / version label carrying the stamp, so a build is identifiable at a glance. A build
         * with no stamp keeps the plain [version].
         */
        fun label(version: String, stamp: BuildStamp?): String = if (stamp == null) version else "$version · ${stamp.time} · ${stamp.commit}"

        private fun parseLine(line: String): Pair<String, String>? {
            val i = line.indexOf('=')
            // -1 means the line has no '=' and 0 means an empty key; both kinds of line are
            // skipped.
            if (i <= 0) return null
            // The split is at the first '=', so a value may contain '=': "a = b=c" gives ("a",
            // "b=c").
            return line.substring(0, i).trim() to line.substring(i + 1).trim()
        }
    }
}
