/*
 * Room row for cashups: an id key, createdAt text used for ordering, and a json body.
 */
package alvizo.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cashups")
data class CashupEntity(
    @PrimaryKey val id: String,
    val createdAt: String,
    val json: String,
)
