/*
 * Room access to queued_ops: pending lists every row oldest first by createdAt, whatever its
 * status; upsert writes a row, markAttempt sets status and error, and delete removes by id.
 */
package alvizo.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface QueuedOpDao {
    @Query("SELECT * FROM queued_ops ORDER BY createdAt ASC")
    suspend fun pending(): List<QueuedOpEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: QueuedOpEntity)
    @Query("DELETE FROM queued_ops WHERE id = :id")
    suspend fun delete(id: String)
    @Query("UPDATE queued_ops SET status = :status, error = :error WHERE id = :id")
    suspend fun markAttempt(id: String, status: String, error: String?)
}
