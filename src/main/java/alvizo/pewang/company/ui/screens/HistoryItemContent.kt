/*
 * Renders one row of a lazy sales history list as a clickable card, and can be passed directly as
 * the item content lambda. Each call looks up the sale at the given index and marks it expanded
 * when its id equals the shared expandedId. It then passes that flag, along with every injected
 * dependency and callback, to SaleCardContent. Because expandedId holds a single id, only cards
 * whose id matches that one value render as expanded.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.printing.BluetoothPrinterManager

class HistoryItemContent(
    private val items: List<SaleRecord>,
    private val expandedId: MutableState<String?>,
    private val container: AppContainer,
    private val coroutineScope: CoroutineScope,
    private val printerState: State<BluetoothPrinterManager.PrinterState>,
    private val canVoid: Boolean,
    private val role: State<String?>,
    private val onStatus: (String?) -> Unit,
    private val sharingId: MutableState<String?>,
    private val onLoading: (Boolean) -> Unit,
    private val onError: (String?) -> Unit,
    private val onSales: (List<SaleRecord>) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, otherwise the list lookup throws.
        val sale = items[index]
        val expanded = expandedId.value
        val isExpanded = expanded == sale.id
        // The handler is rebuilt only when the expanded flag or the sale changes, so recomposing
        // with the same inputs reuses the same click handler.
        val onClick = remember(isExpanded, sale) { ToggleExpandedSale(isExpanded, sale, expandedId) }
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            content = { SaleCardContent(isExpanded, sale, container, coroutineScope, printerState, canVoid, role, onStatus, sharingId, onLoading, onError, onSales) },
        )
    }
}
