package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.printing.BluetoothPrinterManager
import alvizo.pewang.company.ui.ReceiptShareRow

// Expanded details of one sale in the history list: its lines, sharing, printing and voiding.
@Composable
internal fun SaleDetails(
    sale: SaleRecord,
    container: AppContainer,
    scope: CoroutineScope,
    printerState: State<BluetoothPrinterManager.PrinterState>,
    canVoid: Boolean,
    role: State<String?>,
    onStatus: (String?) -> Unit,
    sharingId: MutableState<String?>,
    onLoading: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onSales: (List<SaleRecord>) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        sale.items.forEach { line ->
            Text(
                "${line.qty} x ${line.label()}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Share row: only one sale at a time has its share options open.
        ReceiptShareRow(
            sale,
            container,
            { onStatus(it) },
            sharingId.value == sale.id,
            { expanded -> sharingId.value = if (expanded) sale.id else null },
        )
        // Prints the sale on the connected printer.
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The state is read when the button is tapped, so a printer connected after
                    // this was composed is used. Otherwise the remembered printer is tried first,
                    // as on the receipt screen.
                    if (!printerState.value.connected && !container.printer.tryAutoReconnect()) {
                        onStatus("No printer paired. Pair one from Settings.")
                        return@launch
                    }
                    onStatus("Printing...")
                    // A failure without a message shows "Print failed".
                    container.printer.printReceipt(sale, container.store.context?.businessName.orEmpty())
                        .onSuccess { onStatus("Printed") }
                        .onFailure { onStatus(it.message ?: "Print failed") }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Print receipt") }
        // The button disappears once the sale is voided, so it cannot be voided twice from here.
        if (canVoid && sale.status != "voided") {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        onStatus("Cancelling...")
                        onLoading(true)
                        onError(null)
                        // The list is reloaded only after the void is accepted (or queued
                        // offline), so a refused void leaves the sale shown as not voided.
                        runCatching {
                            val store = container.store.require()
                            container.sales.voidSale(store, sale, role.value.orEmpty())
                            container.sales.loadRecent(store.businessId, 400)
                        }
                            .onSuccess {
                                onSales(it)
                                onStatus("Voided")
                            }
                            .onFailure { onError(it.message) }
                        // runCatching catches every failure, so the loading flag is cleared
                        // after both success and failure.
                        onLoading(false)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Void this sale") }
        }
        if (sale.queued) {
            Text("Waiting to send when internet returns.", style = MaterialTheme.typography.bodySmall)
        }
        if (sale.status == "voided") {
            Text("Cancelled", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
    }
}
