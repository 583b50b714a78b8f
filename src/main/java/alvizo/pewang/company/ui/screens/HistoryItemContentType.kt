/*
 * Turns a per-sale content-type function into a lookup by index over the given list.
 */
package alvizo.pewang.company.ui.screens

import alvizo.pewang.company.data.SaleRecord

class HistoryItemContentType(
    private val contentType: (SaleRecord) -> Any,
    private val items: List<SaleRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
