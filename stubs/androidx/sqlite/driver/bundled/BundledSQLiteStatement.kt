// Stands in for the statement of androidx.sqlite:sqlite-bundled-jvm (see BundledSQLiteDriver.kt),
// over one org.xerial:sqlite-jdbc prepared statement.
package androidx.sqlite.driver.bundled

import androidx.sqlite.SQLITE_DATA_BLOB
import androidx.sqlite.SQLITE_DATA_FLOAT
import androidx.sqlite.SQLITE_DATA_INTEGER
import androidx.sqlite.SQLITE_DATA_NULL
import androidx.sqlite.SQLITE_DATA_TEXT
import androidx.sqlite.SQLiteException
import androidx.sqlite.SQLiteStatement
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

/**
 * One prepared statement. Binding indexes start at 1, column indexes at 0. The column count and
 * names are known from the moment it is prepared, before the first [step].
 */
internal class BundledSQLiteStatement(
    private val connection: BundledSQLiteConnection,
    private val sql: String,
    private val statement: PreparedStatement,
) : SQLiteStatement {

    private val names: List<String> = try {
        val meta = statement.metaData
        (1..meta.columnCount).map { meta.getColumnLabel(it) }
    } catch (e: SQLException) {
        emptyList() // a statement without result columns
    }

    private var executed = false
    private var rows: ResultSet? = null

    private fun <T> call(what: () -> T): T = try {
        what()
    } catch (e: SQLException) {
        throw SQLiteException("Error code: ${e.errorCode}, message: ${e.message}")
    }

    private fun row(): ResultSet = rows ?: throw SQLiteException("no row: step() first")

    override fun bindBlob(index: Int, value: ByteArray) = call { statement.setBytes(index, value) }

    override fun bindDouble(index: Int, value: Double) = call { statement.setDouble(index, value) }

    override fun bindLong(index: Int, value: Long) = call { statement.setLong(index, value) }

    override fun bindText(index: Int, value: String) = call { statement.setString(index, value) }

    override fun bindNull(index: Int) = call { statement.setNull(index, Types.NULL) }

    override fun getBlob(index: Int): ByteArray = call { row().getBytes(index + 1) } ?: ByteArray(0)

    override fun getDouble(index: Int): Double = call { row().getDouble(index + 1) }

    override fun getLong(index: Int): Long = call { row().getLong(index + 1) }

    override fun getText(index: Int): String = call { row().getString(index + 1) } ?: ""

    override fun isNull(index: Int): Boolean = call { row().getObject(index + 1) } == null

    override fun getColumnCount(): Int = names.size

    override fun getColumnName(index: Int): String = names[index]

    override fun getColumnType(index: Int): Int = when (call { row().getObject(index + 1) }) {
        null -> SQLITE_DATA_NULL
        is Int, is Long -> SQLITE_DATA_INTEGER
        is Float, is Double -> SQLITE_DATA_FLOAT
        is ByteArray -> SQLITE_DATA_BLOB
        else -> SQLITE_DATA_TEXT
    }

    override fun step(): Boolean = call {
        if (!executed) {
            executed = true
            rows = if (statement.execute()) statement.resultSet else null
            // Transaction state is read from the statement's first word. A SAVEPOINT outside a
            // transaction, which in SQLite opens one, therefore leaves inTransaction() false here,
            // unlike the bundled driver, which asks SQLite itself.
            connection.ran(sql)
        }
        rows?.next() ?: false
    }

    override fun reset() = call {
        rows?.close()
        rows = null
        executed = false
    }

    override fun clearBindings() = call { statement.clearParameters() }

    override fun close() = call {
        rows?.close()
        statement.close()
    }
}
