/*
 * Renders one of today's sales as a ranked row showing its receipt number, payment summary and
 * total formatted as KES.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.SaleRecord

internal class TodaySaleRowItem(
    private val todaySales: List<SaleRecord>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within todaySales, or the list lookup throws.
        val s = todaySales[index]
        RankRow(
            primary = s.receiptNo,
            secondary = s.paymentSummary(),
            value = Money.formatKes(s.total)
        )
    }
}
