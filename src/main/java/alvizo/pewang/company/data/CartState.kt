package alvizo.pewang.company.data

import kotlin.ranges.coerceAtLeast

data class CartState(
    val lines: List<CartLine> = emptyList(),
    /** Fixed whole-order KES discount. */
    val discountKes: Double = 0.0,
    /** Customer phone linked to this order. */
    val customerPhone: String? = null,
) {
    val itemCount: Int get() = lines.sumOf { it.qty }
    val subtotal: Double get() = lines.sumOf { it.lineTotal }
    /** `subtotal − discountKes`, floored at 0. */
    val total: Double get() = (subtotal - discountKes).coerceAtLeast(0.0)

    /**
     * Spreads `discountKes` across lines as per-unit price overrides scaled
     * by [total] / [subtotal], and clears [discountKes].
     */
    fun pricedForCommit(): CartState {
        // The subtotal check also guards the division below against zero.
        if (discountKes <= 0.001 || subtotal <= 0.001) return this
        // E.g. subtotal 1000, discount 100: total 900, factor 0.9, so a 200 unit price becomes
        // 180. A discount above subtotal gives factor 0.
        val factor = total / subtotal
        return copy(
            lines = lines.map { line ->
                line.copy(unitPriceOverride = line.unitPrice * factor)
            },
            discountKes = 0.0,
        )
    }
}
