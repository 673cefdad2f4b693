package galvinix.core.discover

/** An HTTP answer: its status code and body text. */
data class HttpResponse(val status: Int, val body: String) {
    /** True for a 2xx status. */
    val ok: Boolean get() = status in 200..299
}
