/*
 * Room row for a queued operation: a kind label and JSON payload, plus status, last error and
 * attempt count.
 */
package alvizo.pewang.company.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * lastError is stored in column error, so raw SQL must use error.
 */
@Entity(tableName = "queued_ops")
data class QueuedOpEntity(
    @PrimaryKey val id: String,
    val createdAt: String,
    val kind: String,
    val payloadJson: String,
    val status: String = "pending",
    @ColumnInfo(name = "error") val lastError: String? = null,
    val attempts: Int = 0,
)
