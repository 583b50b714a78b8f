/*
 * Room row for cached_categories, keyed by id, holding the category as a json string.
 */
package alvizo.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_categories")
data class CachedCategoryEntity(
    @PrimaryKey val id: String,
    val json: String,
)
