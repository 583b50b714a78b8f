/*
 * Room access to cashups: read every row newest first by its createdAt string, and insert or
 * overwrite by id.
 */
package alvizo.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CashupDao {
    @Query("SELECT * FROM cashups ORDER BY createdAt DESC")
    suspend fun recent(): List<CashupEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: CashupEntity)
}
