/*
 * Holds one immutable snapshot of the dashboard screen: a report, sale lists, stock rows, and
 * loading, busy, error and message fields.
 */
package alvizo.pewang.company.ui.screens

import alvizo.pewang.company.data.DashboardReport
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.data.StockRow

/**
 * Defaults mean loading, with empty lists and no error, message or cashier name.
 */
data class DashboardUiState(
    val loading: Boolean = true,
    val error: String? = null,
    val report: DashboardReport = DashboardReport(),
    val cashierName: String? = null,
    val monthSales: List<SaleRecord> = emptyList(),
    val sales: List<SaleRecord> = emptyList(),
    val stockRows: List<StockRow> = emptyList(),
    val busy: Boolean = false,
    val message: String? = null,
)
