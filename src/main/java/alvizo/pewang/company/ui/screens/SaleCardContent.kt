/*
 * Renders the body of one sale card: a header with the receipt number, a time and cashier subtitle
 * and the colored total, then a row of payment chips with a piece count, then an expandable
 * details section. The card only reads the sale for display. Every remaining parameter is passed
 * unchanged to SaleDetails, which is composed only while open is true.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import alvizo.pewang.company.data.AppContainer
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.data.SaleRecord
import alvizo.pewang.company.printing.BluetoothPrinterManager
import alvizo.pewang.company.ui.theme.Forest
import alvizo.pewang.company.ui.theme.Orange

@Composable
fun ColumnScope.SaleCardContent(
    open: Boolean,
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
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(sale.receiptNo, fontWeight = FontWeight.SemiBold)
                // Keeps the five characters after the first eleven, which is HH:MM for a timestamp
                // shaped like YYYY-MM-DDTHH:MM. If createdAt has eleven or fewer characters, the
                // result is empty and becomes null, so the subtitle skips it.
                val time = sale.createdAt.drop(11).take(5).takeIf { it.isNotBlank() }
                // When both the time and cashierName are null, the joined string is empty and the
                // fallback shows the item count. For example, item quantities of 2 and 3 give "5
                // items".
                val subtitle = listOfNotNull(time, sale.cashierName).joinToString("  ·  ")
                    .ifBlank { "${sale.items.sumOf { it.qty }} items" }
                Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text(
                Money.formatKes(sale.total), fontWeight = FontWeight.Bold,
                color = if (sale.mpesaPaid > 0.0) Orange else Forest,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Payment split labels
            sale.payments.take(3).forEach { p ->
                Surface(
                    shape = RoundedCornerShape(99.dp),
                    color = if (p.isMpesa) MaterialTheme.colorScheme.primaryContainer
                           else MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    PaymentSplitLabel(p)
                }
            }
            // Centered on its own, because the row aligns its children to the top.
            Text("${sale.items.sumOf { it.qty }} pcs", Modifier.align(Alignment.CenterVertically), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Inside a Column this uses the column variant, which expands vertically and fades in or
        // out by default as open toggles.
        AnimatedVisibility(visible = open) {
            SaleDetails(sale, container, scope, printerState, canVoid, role, onStatus, sharingId, onLoading, onError, onSales)
        }
    }
}
