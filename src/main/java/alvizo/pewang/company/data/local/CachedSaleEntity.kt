/*
 * Room row for cached_sales: the sale as json, with createdAt text and queued and voided integer
 * flags.
 */
package alvizo.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_sales")
data class CachedSaleEntity(
    @PrimaryKey val id: String,
    val createdAt: String,
    val json: String,
    val queued: Int,
    val voided: Int,
)
