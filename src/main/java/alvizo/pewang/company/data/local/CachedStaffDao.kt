/*
 * Room access to cached_staff: read all rows, write rows that overwrite by id, and clear the
 * table; there is no single-row delete.
 */
package alvizo.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CachedStaffDao {
    @Query("SELECT * FROM cached_staff")
    suspend fun all(): List<CachedStaffEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: CachedStaffEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(rows: List<CachedStaffEntity>)
    @Query("DELETE FROM cached_staff")
    suspend fun clear()
}
