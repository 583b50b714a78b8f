/*
 * Converts between Expense values and the database's ExpenseEntity rows: add stores a new expense,
 * recent and since read rows back, and delete removes one by id.
 */
package alvizo.pewang.company.data

import alvizo.pewang.company.data.local.ExpenseEntity
import alvizo.pewang.company.data.local.AlvizoDb

/** Reads and writes expenses through the local database. */
class ExpenseRepository(private val db: AlvizoDb) {

    suspend fun add(amount: Double, note: String): Expense {
        // The note is trimmed first, so the returned Expense matches the stored row.
        val e = Expense(Ids.makeId("exp"), Ids.nowIso(), amount, note.trim())
        // Each new row is written with synced = 0.
        db.expenses().upsert(
            ExpenseEntity(id = e.id, createdAt = e.createdAt, amount = e.amount, note = e.note, synced = 0)
        )
        return e
    }

    suspend fun recent(): List<Expense> =
        db.expenses().recent().map { Expense(it.id, it.createdAt, it.amount, it.note) }

    suspend fun since(from: String): List<Expense> =
        db.expenses().since(from).map { Expense(it.id, it.createdAt, it.amount, it.note) }

    suspend fun delete(id: String) {
        db.expenses().delete(id)
    }
}
