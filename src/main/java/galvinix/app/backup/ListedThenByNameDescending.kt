/*
 * Breaks ties left by previous with file names in reverse order, e.g. "b.zip" before "a.zip"; a
 * nonzero previous result always wins.
 */
package galvinix.app.backup

import java.util.Comparator

class ListedThenByNameDescending(private val previous: Comparator<BackupZip.Listed>) : Comparator<BackupZip.Listed> {
    override fun compare(a: BackupZip.Listed, b: BackupZip.Listed): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(b.file.name, a.file.name)
    }
}
