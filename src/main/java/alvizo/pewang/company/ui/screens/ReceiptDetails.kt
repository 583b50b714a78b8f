package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.Nairobi
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.data.soldAt
import alvizo.pewang.company.printing.BluetoothPrinterManager

/** The receipt card body: number, time, cashier, lines, total, payments, tendered and change. */
@Composable
fun ReceiptDetails(sale: SaleRecord) {
    // Shown in Nairobi time; a timestamp that does not parse is shown as stored.
    val time = sale.soldAt()?.atZone(Nairobi)?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
        ?: sale.createdAt.take(16).replace('T', ' ')
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ReceiptRow("Receipt", sale.receiptNo)
        ReceiptRow("Time", time)
        sale.cashierName?.takeIf { it.isNotBlank() }?.let { ReceiptRow("Cashier", it) }
        HorizontalDivider()
        sale.items.forEach { line ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                Column(Modifier.weight(1f)) {
                    Text("${line.qty} x ${line.itemName()}")
                    Text(
                        "${Money.formatKes(line.unitPrice)} each",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Text(Money.formatKes(line.lineTotal), fontWeight = FontWeight.SemiBold)
            }
        }
        HorizontalDivider()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("Total", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(Money.formatKes(sale.total), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Text(sale.paymentSummary(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        ReceiptRow("Tendered", Money.formatKes(sale.amountTendered))
        ReceiptRow("Change", Money.formatKes(sale.changeDue))
        if (sale.queued) {
            Text("Queued: not sent to the shop books yet.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.secondary)
        }
    }
}

@Composable
private fun ReceiptRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A manual print: reconnects to the remembered printer when none is connected, prints the
 * receipt, keeps an earlier success and reports through printStatus.
 */
internal fun printNow(
    sale: SaleRecord,
    scope: CoroutineScope,
    container: AppContainer,
    shopName: String,
    printing: MutableState<Boolean>,
    printerState: State<BluetoothPrinterManager.PrinterState>,
    printStatus: MutableState<String>,
    printSucceeded: MutableState<Boolean>,
) {
    scope.launch {
        // If the reconnect fails, printing is reset before returning so the buttons re-enable.
        printing.value = true
        printStatus.value = if (printerState.value.connected) "Sending to printer..." else "Connecting to printer..."
        if (!printerState.value.connected) {
            val ok = container.printer.tryAutoReconnect()
            if (!ok) {
                printStatus.value = "No printer paired. Pair one from Settings."; printing.value = false; return@launch
            }
        }
        val result = container.printer.printReceipt(sale, shopName)
        // The OR keeps an earlier success even if this print fails.
        printSucceeded.value = printSucceeded.value || result.isSuccess
        printStatus.value = if (result.isSuccess) "Receipt printed" else "Print failed: ${result.exceptionOrNull()?.message}"
        printing.value = false
    }
}
