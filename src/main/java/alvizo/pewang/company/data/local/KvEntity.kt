package alvizo.pewang.company.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One `kv` row: a value stored under its key. */
@Entity(tableName = "kv")
data class KvEntity(
    @PrimaryKey val key: String,
    val value: String,
)
