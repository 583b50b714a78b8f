/*
 * Holds the state for a Compose dashboard screen and fills it in a single refresh pass. That pass
 * reads the session and fetches sales from the earlier of the month start or six days ago, along
 * with products and stock movements. It then builds a report, this month's sales and stock rows
 * into a fresh DashboardUiState. The share methods export the monthSales and stockRows already
 * held in state, so they send whatever the last successful refresh produced. PDF sharing runs in a
 * coroutine and writes the file on the IO dispatcher, while CSV sharing runs on the caller's
 * thread. Results and failures are reported through state.message or state.error.
 */
package alvizo.pewang.company.ui.screens

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.CsvShare
import alvizo.pewang.company.data.buildDashboardReport
import alvizo.pewang.company.data.buildStockRows
import alvizo.pewang.company.data.Nairobi
import alvizo.pewang.company.data.salesInMonth
import alvizo.pewang.company.printing.ReceiptShare
import alvizo.pewang.company.printing.ReportPdf

class DashboardViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * Compose observes this value, and each update replaces the whole object through copy or a new
     * instance.
     */
    var state by mutableStateOf(DashboardUiState())
        private set

    /**
     * Loading starts when the view model is created, so the first screen gets data without an
     * explicit call.
     */
    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Clearing the old error and message keeps a stale notice from surviving a reload.
            state = state.copy(loading = true, error = null, message = null)
            // If any step fails, the previous report data stays in place and only loading and
            // error change.
            runCatching {
                val session = container.store.require()
                val month = YearMonth.now(Nairobi)
                // Taking the earlier instant covers both the calendar month and the last seven
                // days in one query. On the 3rd, six days back falls in the previous month, so
                // that date wins; on the 20th, the month start wins.
                val earliest = minOf(
                    month.atDay(1).atStartOfDay(Nairobi).toInstant(),
                    LocalDate.now(Nairobi).minusDays(6).atStartOfDay(Nairobi).toInstant(),
                ).toString()
                val sales = container.sales.loadSince(session.businessId, earliest)
                val products = container.catalog.loadProducts(session.businessId)
                // A failure to load movements is not fatal, because stock rows are then built from
                // products with an empty movement list.
                val movements = runCatching {
                    container.catalog.loadMovements(session.businessId, session.locationId, earliest)
                }.getOrElse { emptyList() }
                val cashier = container.sessionStore.activeCashierNameFlow.first()
                // Fields not named here take DashboardUiState's defaults, so busy and message from
                // earlier are reset.
                DashboardUiState(
                    loading = false,
                    report = buildDashboardReport(sales, products),
                    cashierName = cashier,
                    monthSales = salesInMonth(sales, month),
                    sales = sales,
                    stockRows = buildStockRows(products, movements, month),
                )
            }.onSuccess {
                state = it
                // Send any periodic admin notifications that are due; failures are ignored.
                runCatching { container.adminNotify.sendDuePeriodic() }
            }.onFailure { state = state.copy(loading = false, error = it.message ?: "Could not load reports.") }
        }
    }

    /** Writes this month's sales to a PDF and shares it. */
    fun shareMonthSales(context: Context) {
        val month = YearMonth.now(Nairobi)
        // The rows are read into a local before the coroutine starts, so the writer uses the data
        // present at call time.
        val monthSales = state.monthSales
        sharePdf(context, "Share sales PDF") { ReportPdf.writeMonthSales(context, monthSales, month) }
    }

    /** Writes the stock rows to a PDF and shares it. */
    fun shareStock(context: Context) {
        val month = YearMonth.now(Nairobi)
        val stockRows = state.stockRows
        sharePdf(context, "Share stock PDF") { ReportPdf.writeStock(context, stockRows, month) }
    }

    /** Shares this month's sales as a CSV file. */
    fun shareMonthCsv(context: Context) {
        // Any exception while building or sharing the CSV becomes the message, which may then be
        // null.
        runCatching {
            CsvShare.share(
                context,
                "example-store-sales-${YearMonth.now(Nairobi)}.csv",
                CsvShare.monthSales(state.monthSales),
            )
            state = state.copy(message = "CSV ready to share.")
        }.onFailure { state = state.copy(message = it.message) }
    }

    /** Shares the stock rows as a CSV file. */
    fun shareStockCsv(context: Context) {
        runCatching {
            CsvShare.share(
                context,
                "example-store-stock-${YearMonth.now(Nairobi)}.csv",
                CsvShare.stock(state.stockRows),
            )
            state = state.copy(message = "CSV ready to share.")
        }.onFailure { state = state.copy(message = it.message) }
    }

    /**
     * The write function receives the context and returns the file to share, and it runs on
     * Dispatchers.IO.
     */
    private fun sharePdf(context: Context, title: String, write: (Context) -> File) {
        viewModelScope.launch {
            // Busy stays true until the share succeeds or fails.
            state = state.copy(busy = true, message = null)
            val monthName = YearMonth.now(Nairobi).format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US))
            runCatching {
                // Because shareFile returns a Result, getOrThrow turns its failure into a failure
                // of this block, and its success value becomes the message.
                val file = withContext(Dispatchers.IO) { write(context) }
                ReceiptShare.shareFile(context, file, "EXAMPLE STORE\nEXAMPLE TOWN\n$monthName\nCONTACT: 0700000000", title)
                    .getOrThrow()
            }.onSuccess { state = state.copy(busy = false, message = it) }
                .onFailure { state = state.copy(busy = false, message = it.message ?: "Could not share the PDF.") }
        }
    }
}
