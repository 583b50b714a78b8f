package alvizo.pewang.company.ui.screens

import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Nairobi
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.printing.ReceiptShare
import alvizo.pewang.company.printing.ReportPdf

/**
 * Writes [sales] to a sales report PDF and opens the share sheet titled [title], as the
 * dashboard's PDF shares do. The outcome text goes to [onStatus].
 */
internal fun exportPdf(
    scope: CoroutineScope,
    container: AppContainer,
    sales: List<SaleRecord>,
    title: String,
    onStatus: (String) -> Unit,
) {
    val context = container.appContext
    scope.launch {
        val month = YearMonth.now(Nairobi)
        runCatching {
            // PDF writing runs on the IO dispatcher, off the main thread.
            val file = withContext(Dispatchers.IO) { ReportPdf.writeMonthSales(context, sales, month) }
            val caption = listOfNotNull(
                container.store.context?.businessName,
                title,
                month.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.US)),
            ).joinToString("\n")
            ReceiptShare.shareFile(context, file, caption, title).getOrThrow()
        }.onSuccess(onStatus)
            .onFailure { onStatus(it.message ?: "Could not share the PDF.") }
    }
}
