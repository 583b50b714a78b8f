package alvizo.pewang.company.data

/** A recorded cash-up. */
data class Cashup(
    val id: String,
    val createdAt: String,
    val openingFloat: Double,
    val cashSales: Double,
    val expenses: Double,
    val expectedCash: Double,
    val countedCash: Double,
    val difference: Double,
    val note: String?,
)
