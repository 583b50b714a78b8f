/*
 * Declares the Room database with nine tables and one DAO accessor per table, and hands out one
 * shared instance per process. Callers reach every table through get(context) and then the
 * matching accessor.
 */
package alvizo.pewang.company.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Local Room database holding cached data and queued sales and operations.
 */
@Database(
    entities = [CachedProductEntity::class, QueuedSaleEntity::class, QueuedOpEntity::class,
        CachedSaleEntity::class, ExpenseEntity::class, CachedCategoryEntity::class, CashupEntity::class, CachedStaffEntity::class, KvEntity::class],
    version = 10,
    exportSchema = false,
)
abstract class AlvizoDb : RoomDatabase() {
    abstract fun products(): CachedProductDao
    abstract fun queuedSales(): QueuedSaleDao
    abstract fun queuedOps(): QueuedOpDao
    abstract fun sales(): CachedSaleDao
    abstract fun expenses(): ExpenseDao
    abstract fun categories(): CachedCategoryDao
    abstract fun cashups(): CashupDao
    abstract fun staff(): CachedStaffDao
    abstract fun kv(): KvDao

    companion object {
        @Volatile private var instance: AlvizoDb? = null
        /**
         * The unlocked read is the fast path; the second null check inside synchronized stops two
         * threads that both saw null from each building a database.
         */
        fun get(context: Context): AlvizoDb = instance ?: synchronized(this) {
            // Uses the application context so the singleton holds no Activity; with no migrations
            // supplied, a schema version change drops and recreates the tables, queued rows
            // included.
            instance ?: Room.databaseBuilder(context.applicationContext, AlvizoDb::class.java, "alvizo-pos.db")
                .fallbackToDestructiveMigration()
                .build().also { instance = it }
        }
    }
}
