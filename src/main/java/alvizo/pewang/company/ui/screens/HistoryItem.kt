package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.printing.BluetoothPrinterManager

/** One sale card of the history list: the sale at [index] of [items], with its details when expanded. */
@Composable
internal fun LazyItemScope.HistoryItem(
    items: List<SaleRecord>,
    index: Int,
    expandedId: MutableState<String?>,
    container: AppContainer,
    scope: CoroutineScope,
    printerState: State<BluetoothPrinterManager.PrinterState>,
    canVoid: Boolean,
    role: State<String?>,
    sharingId: MutableState<String?>,
    onStatus: (String?) -> Unit,
    onLoading: (Boolean) -> Unit,
    onError: (String?) -> Unit,
    onSales: (List<SaleRecord>) -> Unit,
) {
    HistoryItemContent(items, expandedId, container, scope, printerState, canVoid, role, onStatus, sharingId, onLoading, onError, onSales)
        .invoke(this, index)
}
