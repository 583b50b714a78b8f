package alvizo.pewang.company.data

/**
 * One line of the POS cart. An optional [unitPriceOverride] replaces the
 * catalog [product]'s price for this line.
 */
data class CartLine(
    val product: CatalogProduct,
    val qty: Int,
    val unitPriceOverride: Double? = null,
) {
    /**
     * Any non-null override wins, even 0.0; only null falls back to the catalog price.
     */
    val unitPrice: Double
        get() = unitPriceOverride ?: product.price
    val lineTotal: Double
        get() = unitPrice * qty

    /** Cart-chip label: item name followed by the formatted unit price. */
    fun label(): String = "${product.itemName()}  ·  ${Money.formatKes(unitPrice)}"
}
