/*
 * Room table key_map, mapping each unique old key to one new key.
 */
package galvinix.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "key_map")
data class KeyMapEntity(@PrimaryKey val oldKey: String, val newKey: String)
