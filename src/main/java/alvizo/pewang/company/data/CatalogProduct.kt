package alvizo.pewang.company.data

data class CatalogProduct(
    val id: String,
    val sku: String,
    val name: String,
    val categoryId: String,
    val categoryName: String,
    val categoryCode: String,
    val size: String?,
    val colour: String?,
    val brand: String?,
    val price: Double,
    val stock: Int,
    val minimumStock: Int,
    val stockStatus: String,
    val active: Boolean,
    val photoPath: String? = null,
) {
    /** Full item name: `name` (or categoryName when blank, or "Item"), followed by
     *  size/colour/brand in that order, skipping blank/"null" parts. */
    fun itemName(): String {
        val base = name.ifBlank { categoryName }.ifBlank { "Item" }
        // Parts are trimmed, and a blank part or the literal text "null" is dropped. For example,
        // size " M ", colour "null" and brand null on "Shirt" give "Shirt M".
        val detail = listOfNotNull(size, colour, brand)
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            .joinToString(" ")
        return if (detail.isBlank()) base else "$base $detail"
    }

    /** Display label: item name, then its price. */
    fun label(): String = "${itemName()}  \u00b7  ${Money.formatKes(price)}"

    /** Same product with an adjusted stock count and re-derived status. */
    fun withStock(next: Int): CatalogProduct = copy(
        stock = next,
        stockStatus = when {
            // Zero or negative stock counts as out of stock, and a count equal to minimumStock is
            // still low stock.
            next <= 0 -> "out_of_stock"
            next <= minimumStock -> "low_stock"
            else -> "in_stock"
        },
    )
}
