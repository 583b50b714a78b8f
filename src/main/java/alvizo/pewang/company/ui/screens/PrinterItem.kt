/*
 * Builds the receipt printer's card for a settings list from the observed printer state and the
 * Bluetooth adapter. A first when block picks the icon, the two texts and an action label. A
 * second when maps that label to a remembered click handler. The handler leads to one of three
 * paths: opening the picker or asking for permission, a test print in a coroutine, or the system
 * Bluetooth settings.
 */
package alvizo.pewang.company.ui.screens

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bluetooth
import androidx.compose.material.icons.outlined.BluetoothConnected
import androidx.compose.material.icons.outlined.BluetoothDisabled
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import alvizo.pewang.company.data.StoreContext
import alvizo.pewang.company.printing.BluetoothPrinterManager

// Bluetooth 58mm receipt printer. Pair once, then any sale auto-prints.
@Composable
fun LazyItemScope.PrinterItem(
    printer: BluetoothPrinterManager,
    scope: CoroutineScope,
    store: StoreContext?,
    context: Context,
    bluetoothPermLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    printerState: State<BluetoothPrinterManager.PrinterState>,
    printerEntries: MutableState<List<BluetoothPrinterManager.PrinterEntry>>,
    printerPickerOpen: MutableState<Boolean>
) {
    // Reading the value during composition makes the card recompose whenever the printer state
    // changes.
    val state = printerState.value
    // Branch order matters: a connected printer wins even if the adapter checks would fail. The
    // null-adapter case must come before the isEnabled check, because a null adapter gives null
    // there, not false, and would fall through to the pairing branch.
    val (icon, title, subtitle, action) =
        when {
            state.connected ->
                PrinterCardContent(
                    Icons.Outlined.BluetoothConnected,
                    "Printer connected",
                    "${state.deviceName ?: "Receipt printer"}. Tap to test print.",
                    "Test print"
                )
            printer.adapter() == null ->
                PrinterCardContent(
                    Icons.Outlined.BluetoothDisabled,
                    "Bluetooth unavailable",
                    "This device does not appear to support Bluetooth.",
                    null
                )
            printer.adapter()?.isEnabled == false ->
                PrinterCardContent(
                    Icons.Outlined.BluetoothDisabled,
                    "Bluetooth is off",
                    "Turn on Bluetooth, pair the 58 mm printer, then come back here.",
                    "Open Bluetooth"
                )
            else ->
                PrinterCardContent(
                    Icons.Outlined.Bluetooth,
                    "Receipt printer",
                    "Pair a 58 mm thermal printer (Xprinter, GOOJPRT, MTP, RPP). Receipts print after each sale.",
                    "Pair printer"
                )
        }
    // The action label doubles as the key for its handler, so the strings in both when blocks must
    // match exactly. A null or unmatched label leaves the card with no click handler.
    val onAction =
        when (action) {
            "Pair printer" ->
                remember<() -> Unit>(printer, bluetoothPermLauncher) {
                    {
                        // Hands over the mutable picker entries and the open flag so the helper
                        // can write to them.
                        openPrinterPickerOrRequestPermission(
                            printer,
                            bluetoothPermLauncher,
                            printerEntries,
                            printerPickerOpen
                        )
                    }
                }
            "Test print" ->
                remember<() -> Unit>(scope, printer, store) {
                    { scope.launch { printer.printTest(store?.businessName.orEmpty()) }; Unit }
                }
            "Open Bluetooth" ->
                remember<() -> Unit>(context) {
                    {
                        // Sends the user to the system Bluetooth screen. The card changes only
                        // when recomposition reads the printer and adapter state again.
                        context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                    }
                }
            else -> null
        }
    // The action doubles as the button label; in the unavailable case both the label and the
    // handler are null.
    SettingCard(icon = icon, title = title, subtitle = subtitle, actionLabel = action, onClick = onAction)
}
