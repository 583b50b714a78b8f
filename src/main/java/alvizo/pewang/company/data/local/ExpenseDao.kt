/*
 * Room access to expenses: read all rows, or rows from a createdAt string onward, newest first;
 * write with overwrite by id; delete by id.
 */
package alvizo.pewang.company.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ExpenseDao {
    @Query("SELECT * FROM expenses ORDER BY createdAt DESC")
    suspend fun recent(): List<ExpenseEntity>
    @Query("SELECT * FROM expenses WHERE createdAt >= :from ORDER BY createdAt DESC")
    suspend fun since(from: String): List<ExpenseEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: ExpenseEntity)
    @Query("DELETE FROM expenses WHERE id = :id")
    suspend fun delete(id: String)
}
