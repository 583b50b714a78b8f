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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.printing.BluetoothPrinterManager
import alvizo.pewang.company.printing.FormatterRegistry
import alvizo.pewang.company.printing.PrinterConfig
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
    status: MutableState<String?>,
    sharingId: MutableState<String?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    sales: MutableState<List<SaleRecord>>,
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
            { status.value = it },
            sharingId.value == sale.id,
            { expanded -> sharingId.value = if (expanded) sale.id else null },
        )
        // Prints the sale on the connected printer.
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The device is read when the button is tapped, so a printer connected after
                    // this was composed is used.
                    val printer = printerState.value.device
                    if (!printer.isConnected) {
                        status.value = "Connect a printer first"
                        return@launch
                    }
                    status.value = "Printing..."
                    // Any failure, including fetching the config, becomes the status text. An
                    // exception without a message shows "Print failed".
                    runCatching {
                        // A missing backend, missing auth or missing stored config all fall back
                        // to a default PrinterConfig, so printing does not depend on the backend.
                        val cfg = container.backend?.auth?.getPrinterConfig()?.config ?: PrinterConfig()
                        withContext(Dispatchers.IO) {
                            // Printers wider than 578 dots get the wide rendering, and 578 itself
                            // counts as narrow. Rendering and sending both run on the IO
                            // dispatcher.
                            printer.printBitmap(
                                FormatterRegistry.renderImage(
                                    FormatterRegistry.formatKitchenTicket(sale, cfg),
                                    printer.capabilities.maxLineWidth > 578,
                                ),
                            )
                        }
                    }.onSuccess { status.value = "Printed" }
                        .onFailure { status.value = it.message ?: "Print failed" }
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Print 80mm (mPrint)") }
        // The button disappears once the sale is voided, so it cannot be voided twice from here.
        if (canVoid && sale.status != "voided") {
            OutlinedButton(
                onClick = {
                    scope.launch {
                        // This is shown on both paths. The waiter path ends with a request message
                        // rather than "Voided".
                        status.value = "Cancelling..."
                        if (role.value == "waiter") {
                            // Waiters cannot void directly: ask an admin instead.
                            runCatching { container.backend!!.auth.requestVoid(sale.id, "Waiter request") }
                                .onSuccess { status.value = "Void request sent to admin" }
                                .onFailure { status.value = it.message ?: "Request failed" }
                        } else {
                            loading.value = true
                            error.value = null
                            // Only the status changes. The list is updated only after the store
                            // accepts the replacement, so a failed write leaves the sale shown as
                            // not voided.
                            val voided = sale.copy(status = "voided")
                            runCatching { container.saleStore.replace(voided) }
                                .onSuccess {
                                    // Keep the in-memory list in step with the stored void.
                                    sales.value = sales.value.map { if (it.id == sale.id) voided else it }
                                    status.value = "Voided"
                                }
                                .onFailure { error.value = it.message }
                            // runCatching catches every failure, so the loading flag is cleared
                            // after both success and failure.
                            loading.value = false
                        }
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
