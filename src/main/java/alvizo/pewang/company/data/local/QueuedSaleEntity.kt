package alvizo.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A sale waiting in the local queue. */
@Entity(tableName = "queued_sales")
data class QueuedSaleEntity(
    @PrimaryKey val id: String,
    val intentId: String,
    val createdAt: String,
    val payloadJson: String,
    val status: String = "pending",
    val lastError: String? = null,
    val attempts: Int = 0,
)
