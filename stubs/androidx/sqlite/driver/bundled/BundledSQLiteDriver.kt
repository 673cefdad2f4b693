// Stands in for androidx.sqlite:sqlite-bundled-jvm (BundledSQLiteDriver, the SQLite driver with its
// own native SQLite), which Maven Central does not serve here. This one hands every call on to
// org.xerial:sqlite-jdbc, itself real SQLite with native code for Linux x86_64 and aarch64.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteException
import java.sql.SQLException
import org.sqlite.SQLiteConfig

/** Opens SQLite database files (or ":memory:") for Room; Room keeps its own pool of them. */
class BundledSQLiteDriver : SQLiteDriver {

    override fun open(fileName: String): SQLiteConnection {
        val jdbc = try {
            SQLiteConfig().createConnection("jdbc:sqlite:$fileName")
        } catch (e: SQLException) {
            throw SQLiteException("Error opening $fileName: ${e.message}")
        }
        return BundledSQLiteConnection(jdbc)
    }
}
