// Stands in for the connection of androidx.sqlite:sqlite-bundled-jvm (see BundledSQLiteDriver.kt),
// over one org.xerial:sqlite-jdbc connection.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.Connection
import java.sql.SQLException

/**
 * One SQLite connection. The statements run as written, transactions included: JDBC's own
 * transaction handling is switched off by leaving its auto-commit off and ending the transaction
 * the JDBC driver opens for that.
 */
internal class BundledSQLiteConnection(private val jdbc: Connection) : SQLiteConnection {

    private var transaction = false

    init {
        try {
            jdbc.autoCommit = false
            jdbc.prepareStatement("COMMIT").use { it.execute() }
        } catch (e: SQLException) {
            jdbc.close()
            throw SQLiteException("Error opening: ${e.message}")
        }
    }

    override fun inTransaction(): Boolean = transaction

    override fun prepare(sql: String): SQLiteStatement = try {
        BundledSQLiteStatement(this, sql, jdbc.prepareStatement(sql))
    } catch (e: SQLException) {
        throw SQLiteException("Error preparing \"$sql\": ${e.message}")
    }

    /** Follows the transaction state through the statements [sql] that ran. */
    internal fun ran(sql: String) {
        val words = sql.trim().uppercase().split(Regex("\\s+"))
        when (words.first()) {
            "BEGIN" -> transaction = true
            "COMMIT", "END" -> transaction = false
            "ROLLBACK" -> if ("TO" !in words) transaction = false
        }
    }

    override fun close() {
        jdbc.close()
    }
}
