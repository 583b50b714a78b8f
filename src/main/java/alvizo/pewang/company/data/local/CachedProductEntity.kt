/*
 * Room row for cached_products: the product as json, with stock, active, categoryId, sku and name
 * in their own columns.
 */
package alvizo.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cached_products")
data class CachedProductEntity(
    @PrimaryKey val id: String,
    val json: String,
    val stock: Int,
    val active: Int,
    val categoryId: String,
    val sku: String,
    val name: String,
)
