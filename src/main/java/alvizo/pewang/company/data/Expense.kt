package alvizo.pewang.company.data

/** A logged business cost. */
data class Expense(
    val id: String,
    val createdAt: String,
    val amount: Double,
    val note: String,
)
