/*
 * Turns a per-sale key function into a lookup by index over the given list.
 */
package alvizo.pewang.company.ui.screens

import alvizo.pewang.company.data.SaleRecord

class HistoryItemKey(
    private val key: (SaleRecord) -> Any,
    private val items: List<SaleRecord>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
