/*
 * Classifies a stock movement by its type string as inbound, sale or other outbound; unlisted
 * types set no flag.
 */
package alvizo.pewang.company.data

data class StockMovement(val productId: String, val type: String, val quantity: Int, val createdAt: String) {
    val inbound get() = type in setOf("opening_stock", "purchase", "return", "adjustment_in", "transfer_in")
    val isSale get() = type == "sale"
    val outboundOther get() = type in setOf("damage", "loss", "adjustment_out", "transfer_out")
}
