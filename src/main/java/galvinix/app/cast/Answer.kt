package galvinix.app.cast

/** The HTTP answer the server gives back: status, headers, and the body's
 *  byte range ([offset]/[count]). */
internal data class Answer(
    val status: Int,
    val headers: Map<String, String>,
    val offset: Long = 0,
    val count: Long = 0,
)
