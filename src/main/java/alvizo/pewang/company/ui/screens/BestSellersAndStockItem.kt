/*
 * Renders one lazy-list row of two equal-width cards from a DashboardUiState: the best-selling
 * item and the total remaining stock. Tapping a card writes a ReportSection into the shared page
 * state, which lets the caller switch to that section.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Star
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alvizo.pewang.company.data.Money
import alvizo.pewang.company.ui.theme.Orange

internal class BestSellersAndStockItem(
    private val state: DashboardUiState,
    private val page: MutableState<ReportSection>
) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // With no top items the card shows "No sales yet" and a prompt. With three items it
            // shows the first item's name and "3 items".
            HubCard(
                title = "Best sellers",
                value = state.report.topItems.firstOrNull()?.name ?: "No sales yet",
                detail = if (state.report.topItems.isEmpty()) "Open for item names" else "${state.report.topItems.size} items",
                accent = Orange,
                icon = Icons.Outlined.Star,
                modifier = Modifier.weight(1f),
                onClick = { page.value = ReportSection.Items }
            )
            // Both lines sum over every stock row, so an empty list gives "0 pcs" and
            // Money.formatKes of zero.
            HubCard(
                title = "Stock left",
                value = "${state.stockRows.sumOf { it.remaining }} pcs",
                detail = Money.formatKes(state.stockRows.sumOf { it.value }),
                accent = Orange,
                icon = Icons.Outlined.Inventory2,
                modifier = Modifier.weight(1f),
                onClick = { page.value = ReportSection.Stock }
            )
        }
    }
}
