/*
 * Room DAO over queued_sales: pending rows are read oldest first, counted live or once, then
 * deleted or updated after each send attempt.
 */
package alvizo.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface QueuedSaleDao {
    /**
     * The Flow re-emits whenever queued_sales changes.
     */
    @Query("SELECT COUNT(*) FROM queued_sales WHERE status = 'pending'")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM queued_sales WHERE status = 'pending' ORDER BY createdAt ASC")
    suspend fun pending(): List<QueuedSaleEntity>

    @Query("SELECT COUNT(*) FROM queued_sales WHERE status = 'pending'")
    suspend fun pendingCount(): Int

    /**
     * Inserting an existing id replaces the whole row, including status and attempts.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: QueuedSaleEntity)

    @Query("DELETE FROM queued_sales WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Attempts increment in SQL; any status other than pending removes the row from pending() and
     * both counts.
     */
    @Query("UPDATE queued_sales SET status = :status, lastError = :error, attempts = attempts + 1 WHERE id = :id")
    suspend fun markAttempt(id: String, status: String, error: String?)
}
