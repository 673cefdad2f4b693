/*
 * Compares strings chunk by chunk, each chunk a run of digits or of non-digits, so "Track 2" sorts
 * before "Track 10".
 */
package galvinix.core

/** Orders paths as people read them: runs of digits by their value, the rest ignoring case. */
internal object NaturalOrder : Comparator<String> {
    private val CHUNK = Regex("\\d+|\\D+")

    override fun compare(a: String, b: String): Int {
        val x = CHUNK.findAll(a).map { it.value }.toList()
        val y = CHUNK.findAll(b).map { it.value }.toList()
        for (i in 0 until minOf(x.size, y.size)) {
            val c = chunk(x[i], y[i])
            if (c != 0) return c
        }
        // Fewer chunks sort first; plain comparison breaks ties such as "007" against "7".
        return if (x.size != y.size) x.size - y.size else a.compareTo(b)
    }

    private fun chunk(p: String, q: String): Int =
        if (p[0].isDigit() && q[0].isDigit()) {
            val m = p.trimStart('0')
            val n = q.trimStart('0')
            // Leading zeros are dropped, then the shorter number is smaller, so numbers of any
            // length compare without overflow.
            compareValuesBy(m, n, { it.length }, { it })
        } else {
            p.compareTo(q, ignoreCase = true)
        }
}
