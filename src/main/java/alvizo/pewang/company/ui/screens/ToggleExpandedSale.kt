/*
 * Serves as a click callback that collapses the sale when it is open and otherwise makes it the
 * one expanded sale.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.MutableState
import alvizo.pewang.company.data.SaleRecord

class ToggleExpandedSale(
    private val open: Boolean,
    private val sale: SaleRecord,
    private val expandedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expandedId.value = if (open) null else sale.id
    }
}
