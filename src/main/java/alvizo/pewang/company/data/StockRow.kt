/*
 * Holds one product's stock totals, with its stock value and display label derived from them.
 */
package alvizo.pewang.company.data

data class StockRow(
    val productId: String,
    val itemName: String,
    val category: String,
    val price: Double,
    val had: Int,
    val added: Int,
    val sold: Int,
    val removed: Int,
    val remaining: Int
) {
    /**
     * Uses remaining, so 4 left at 250.0 gives 1000.0.
     */
    val value: Double get() = remaining * price
    val label: String get() = "$itemName  ·  ${Money.formatKes(price)}"
}
