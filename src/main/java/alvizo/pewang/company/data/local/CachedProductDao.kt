/*
 * Room access to cached_products: list or look up rows, write rows that overwrite by id, patch
 * stock and json together, and clear the table.
 */
package alvizo.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedProductDao {
    @Query("SELECT * FROM cached_products")
    suspend fun all(): List<CachedProductEntity>
    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM cached_products WHERE id = :id")
    suspend fun find(id: String): CachedProductEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: CachedProductEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<CachedProductEntity>)
    /**
     * Sets stock and json in one statement; an unknown id changes no row.
     */
    @Query("UPDATE cached_products SET stock = :stock, json = :json WHERE id = :id")
    suspend fun updateStock(id: String, stock: Int, json: String)
    @Query("DELETE FROM cached_products")
    suspend fun clear()
}
