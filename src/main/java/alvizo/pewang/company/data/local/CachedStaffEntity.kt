/*
 * Room row for cached_staff, keyed by id, holding the staff record as json.
 */
package alvizo.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_staff")
data class CachedStaffEntity(
    @PrimaryKey val id: String,
    val json: String,
)
