/*
 * Represents one product line of a sale, with its derived total and display label.
 */
package alvizo.pewang.company.data

data class SaleLine(
    val productId: String,
    val sku: String,
    val name: String,
    val qty: Int,
    val unitPrice: Double,
) {
    val lineTotal: Double get() = unitPrice * qty
    /**
     * Blank names, including whitespace-only ones, display as "Item".
     */
    fun itemName(): String = name.ifBlank { "Item" }
    fun label(): String = "${itemName()}  ·  ${Money.formatKes(unitPrice)}"
}
