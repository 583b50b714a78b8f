/*
 * Draws the point-of-sale top-bar actions: scan, held sales, restore, and a cart button with a
 * count badge. The scan and held-sales buttons only set a caller-owned flag to true, and the code
 * that reads those flags must reset them. The restore button calls the view model directly.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.PosScreenActions(vm: PosViewModel, scanOpen: MutableState<Boolean>, heldOpen: MutableState<Boolean>, state: State<PosUiState>, cartOpen: MutableState<Boolean>) {
    IconButton(onClick = { scanOpen.value = true }) {
        Icon(Icons.Filled.QrCodeScanner, contentDescription = "Scan code")
    }
    IconButton(onClick = { heldOpen.value = true }) {
        Icon(Icons.Filled.PauseCircle, contentDescription = "Held sales")
    }
    // remember(vm) keeps one bound reference to vm.recoverLastOrder for each view model, so
    // recomposition gives IconButton the same onClick each time.
    IconButton(onClick = remember(vm) { vm::recoverLastOrder }) {
        Icon(Icons.Filled.Restore, contentDescription = "Restore")
    }
    BadgedBox(badge = {
        PosScreenCartBadge(state)
    }, modifier = Modifier.padding(end = 8.dp)) {
        PosScreenCartButton(cartOpen)
    }
}
