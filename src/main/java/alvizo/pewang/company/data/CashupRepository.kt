package alvizo.pewang.company.data

import alvizo.pewang.company.data.local.CashupDao
import alvizo.pewang.company.data.local.CashupEntity
import alvizo.pewang.company.data.local.AlvizoDb

/** Cash-up history on this device, stored as JSON. */
class CashupRepository(private val db: AlvizoDb) {

    /**
     * The whole cash-up is stored as one JSON string, with id and createdAt kept as their own
     * columns alongside it.
     */
    suspend fun save(cashup: Cashup) {
        db.cashups().upsert(
            CashupEntity(
                id = cashup.id,
                createdAt = cashup.createdAt,
                json = cashup.toJson().toString(),
            )
        )
    }

    /** Cash-ups returned by the DAO's recent query, decoded from JSON. */
    suspend fun recent(): List<Cashup> = db.cashups()
        .recent()
        .map { cashupFromJson(it.json) }
}
