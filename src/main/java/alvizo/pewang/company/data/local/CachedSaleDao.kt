/*
 * Room access to cached_sales: capped newest-first reads, lookup, writes that overwrite by id,
 * delete by id, and a live count of queued rows.
 */
package alvizo.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CachedSaleDao {
    @Query("SELECT * FROM cached_sales ORDER BY createdAt DESC LIMIT :limit")
    suspend fun recent(limit: Int): List<CachedSaleEntity>
    /**
     * createdAt is text, so the filter and the ordering compare strings; they match time order
     * only if the stored format sorts that way.
     */
    @Query("SELECT * FROM cached_sales WHERE createdAt >= :from ORDER BY createdAt DESC LIMIT :limit")
    suspend fun since(from: String, limit: Int): List<CachedSaleEntity>
    @Query("SELECT * FROM cached_sales WHERE id = :id")
    suspend fun find(id: String): CachedSaleEntity?
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: CachedSaleEntity)
    @Query("DELETE FROM cached_sales WHERE id = :id")
    suspend fun delete(id: String)
    /**
     * Returns a Flow that Room re-emits whenever cached_sales changes.
     */
    @Query("SELECT COUNT(*) FROM cached_sales WHERE queued = 1")
    fun observeQueuedCount(): Flow<Int>
}
