/*
 * Room access to cached_categories: read every row, write rows that overwrite by id, and delete
 * one row or all of them.
 */
package alvizo.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedCategoryDao {
    @Query("SELECT * FROM cached_categories")
    suspend fun all(): List<CachedCategoryEntity>
    /**
     * An existing id is replaced rather than rejected, so repeated writes of a category succeed.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: CachedCategoryEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<CachedCategoryEntity>)
    @Query("DELETE FROM cached_categories WHERE id = :id")
    suspend fun delete(id: String)
    @Query("DELETE FROM cached_categories")
    suspend fun clear()
}
