/*
 * Room row for expenses that holds amount and note directly; a new instance defaults synced to 0,
 * the queued state.
 */
package alvizo.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "expenses")
data class ExpenseEntity(
    @PrimaryKey val id: String,
    val createdAt: String,
    val amount: Double,
    val note: String,
    /** 0 = queued for sync, 1 = on backend */
    val synced: Int = 0,
)
