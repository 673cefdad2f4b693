/*
 * A byte source of known length that can be opened at any offset.
 */
package galvinix.app.cast

import java.io.InputStream

interface MediaSource {
    val length: Long
    fun open(offset: Long): InputStream
}
