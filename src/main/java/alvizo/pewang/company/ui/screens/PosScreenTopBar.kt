/*
 * Builds the POS screen's app bar. The title reflects the Bluetooth printer state, and the view
 * model, UI state and open flags pass unchanged into the actions row.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import alvizo.pewang.company.printing.BluetoothPrinterManager

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PosScreenTopBar(
    printerState: State<BluetoothPrinterManager.PrinterState>,
    vm: PosViewModel,
    scanOpen: MutableState<Boolean>,
    heldOpen: MutableState<Boolean>,
    state: State<PosUiState>,
    cartOpen: MutableState<Boolean>,
) {
    TopAppBar(
        title = { PosScreenTitle(printerState) },
        actions = { PosScreenActions(vm, scanOpen, heldOpen, state, cartOpen) },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.primary,
            titleContentColor = MaterialTheme.colorScheme.onPrimary,
            actionIconContentColor = MaterialTheme.colorScheme.onPrimary,
        )
    )
}
