/*
 * Shows the receipt for the last completed sale, taken from CartHolder, and drives printing it. On
 * entry it asks the printer to reconnect if it is not connected, then auto-prints once whenever a
 * connection exists. Print status, the busy flag and the success flag live in MutableState holders
 * shared by the auto-print effect, the labels and the print-button helpers. The bottom bar changes
 * from a "Print receipt first" layout to a "New sale first" layout after any print succeeds.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.ui.CartHolder
import alvizo.pewang.company.ui.EmptyState
import alvizo.pewang.company.ui.ReceiptShareRow
import alvizo.pewang.company.ui.posBottomBarInsets

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptScreen(container: AppContainer, onDone: () -> Unit) {
    // Read from the shared CartHolder on each composition; a null sale shows only the EmptyState,
    // and every printing effect below returns early.
    val sale = CartHolder.lastSale
    // The State object is kept as well as its delegated value, so the print-action helpers can be
    // given the holder itself rather than a value captured at composition.
    val printerStateHolder = container.printer.state.collectAsState()
    val printerState by printerStateHolder
    // The scope is tied to this composition and is handed to the manual print actions, so their
    // coroutines are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Held as states so the print actions and labels can write and read them.
    val printStatusState = remember { mutableStateOf("") }
    var printStatus by printStatusState
    val printingState = remember { mutableStateOf(false) }
    var printing by printingState
    val printSucceededState = remember { mutableStateOf(false) }
    var printSucceeded by printSucceededState
    // Only this screen and ReceiptShareRow's callback touch this flag, so it is a plain delegated
    // state with no holder.
    var sharing by remember { mutableStateOf(false) }
    // The same header text, the store's business name, goes to both the automatic and the manual
    // print paths.
    val shopName = container.store.context?.businessName.orEmpty()

    // Keyed on Unit, so it runs once per entry. If the reconnect makes the printer state report
    // connected, the auto-print effect below restarts, because connected is one of its keys.
    LaunchedEffect(Unit) {
        if (sale != null && !printerState.connected) {
            container.printer.tryAutoReconnect()
        }
    }

    // Auto-print on completion when a printer is connected
    LaunchedEffect(printerState.connected, sale?.id) {
        // Both a sale and a live connection are required; a disconnect also restarts the effect,
        // and it stops here.
        if (sale == null || !printerState.connected) return@LaunchedEffect
        // Stops a second print when the keys change again, for example when a connection drops and
        // returns after a success, or while a print is already in flight.
        if (printing || printSucceeded) return@LaunchedEffect
        printing = true
        printStatus = "Sending to printer..."
        // Suspends until the printer answers and returns a Kotlin Result; a failure is reported
        // through the status text and is not thrown.
        val result = container.printer.printReceipt(sale, shopName)
        // Cleared before the status is set, so the print buttons enable again as soon as the
        // result is known.
        printing = false
        // Success is sticky. A later failed print never clears it, so the layout stays on the
        // "New sale" first arrangement once any print has worked.
        printSucceeded = printSucceeded || result.isSuccess
        printStatus = if (result.isSuccess) "Receipt printed" else "Print failed: ${result.exceptionOrNull()?.message}"
    }

    // The back arrow and the "Done" action both call onDone, so leaving by either route has the
    // same effect.
    Scaffold(
        topBar = {
            TopAppBar(
                title = receiptTitle,
                navigationIcon = {
                    IconButton(onClick = onDone, content = receiptBackIcon)
                },
                actions = {
                    TextButton(onClick = onDone) {
                        Text("Done", color = MaterialTheme.colorScheme.onPrimary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
    ) { padding ->
        if (sale == null) {
            EmptyState("No receipt", "The last sale is not on this screen.", actionLabel = "Back to till", onAction = onDone)
            // Returning from the content lambda skips the whole receipt layout when there is no
            // sale.
            return@Scaffold
        }
        // The layout is split into a weighted, scrolling upper part and a pinned bottom action
        // area, so the buttons stay visible however long the receipt is.
        Column(Modifier.fillMaxSize().padding(padding).background(MaterialTheme.colorScheme.background)) {
            // The weight is applied before verticalScroll so that the scrolling column gets a
            // bounded height instead of measuring to its full content.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(Modifier.size(72.dp).background(MaterialTheme.colorScheme.primary, CircleShape), Alignment.Center) {
                    Icon(Icons.Outlined.Check, null, tint = MaterialTheme.colorScheme.onPrimary)
                }
                Spacer(Modifier.height(12.dp))
                Text("Sale completed", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                Text("Receipt ${sale.receiptNo}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A queued sale gets this extra note under the receipt number.
                if (sale.queued) {
                    Text(
                        "Saved on this phone. It will send to the shop books when internet returns.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
                // The pairing hint depends only on the current connection, so it shows even after
                // a successful print if the printer later disconnects.
                if (!printerState.connected) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "No printer connected. Pair one in Settings, then tap Print.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                Spacer(Modifier.height(16.dp))
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
                ) {
                    // The sale body is drawn inside the elevated card by ReceiptDetails.
                    ReceiptDetails(sale)
                }
            }
            Column(Modifier.fillMaxWidth().posBottomBarInsets().padding(horizontal = 16.dp).padding(bottom = 8.dp)) {
                // An empty status means nothing has been reported yet, and no text line is drawn.
                printStatus.takeIf { it.isNotEmpty() }?.let {
                    Text(it, Modifier.padding(bottom = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // The row gets a setter for printStatus, a busy flag that is true while sharing or
                // printing, and a lambda that stores its sharing flag. This keeps share and print
                // from running at the same time.
                ReceiptShareRow(sale, container, { printStatus = it }, sharing || printing) { sharing = it }
                Spacer(Modifier.height(10.dp))
                // With printSucceeded set, "New sale" becomes the main filled button and printing
                // drops to an outlined "again" button.
                if (printSucceeded) {
                    Button(
                        onClick = onDone,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        content = receiptNewSaleButtonLabel,
                    )
                    Spacer(Modifier.height(10.dp))
                    // The retry action receives the same state holders as the first print action,
                    // so both read and write the same status, busy and success flags.
                    OutlinedButton(
                        // A manual print attempts its own reconnect first (printNow).
                        onClick = ReceiptScreenPrintNowRetryAction(sale, scope, container, shopName, printingState, printerStateHolder, printStatusState, printSucceededState),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !printing,
                        shape = RoundedCornerShape(14.dp),
                    ) { ReceiptScreenPrintAgainContent(printingState)(this) }
                } else {
                    // The button is disabled while the auto-print or an earlier manual print is
                    // running. Its label helper takes the printing holder and is invoked with this
                    // RowScope as receiver.
                    Button(
                        onClick = ReceiptScreenPrintNowAction(sale, scope, container, shopName, printingState, printerStateHolder, printStatusState, printSucceededState),
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        enabled = !printing,
                        shape = RoundedCornerShape(14.dp),
                    ) { ReceiptScreenPrintReceiptContent(printingState)(this) }
                    Spacer(Modifier.height(10.dp))
                    // Before any print succeeds, "New sale" is secondary, but it still calls
                    // onDone, so the user can leave without printing.
                    OutlinedButton(
                        onClick = onDone,
                        modifier = Modifier.fillMaxWidth().height(52.dp),
                        shape = RoundedCornerShape(14.dp),
                        content = receiptNewSaleOutlinedButtonLabel,
                    )
                }
            }
        }
    }
}

// Title shown in the receipt screen's top bar.
internal val receiptTitle: @Composable () -> Unit = {
    Text("Receipt", fontWeight = FontWeight.SemiBold)
}

// Navigation icon of the receipt screen's top bar.
internal val receiptBackIcon: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
}

// Label of the "Home" text button, drawn in the on-primary colour.
internal val receiptHomeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Home",
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = FontWeight.SemiBold,
    )
}

// Label of the filled "New sale" button.
internal val receiptNewSaleButtonLabel: @Composable RowScope.() -> Unit = {
    Text("New sale", fontWeight = FontWeight.SemiBold)
}

// Label of the outlined "New sale" button.
internal val receiptNewSaleOutlinedButtonLabel: @Composable RowScope.() -> Unit = {
    Text("New sale")
}
