/*
 * Renders the dashboard's Shortcuts card. Two buttons ask mainNav to open the Stock tab or the
 * Sales tab, and an orange warning line is built from the report's stock counts. Nothing is
 * cached. Each composition reads the state object that was passed in at construction.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import alvizo.pewang.company.ui.MainNav
import alvizo.pewang.company.ui.MainTab
import alvizo.pewang.company.ui.theme.Orange

internal class ShortcutsItem(
    private val state: DashboardUiState,
    private val mainNav: MainNav
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        ReportCard(title = "Shortcuts") {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = { mainNav.onOpen(MainTab.Stock) },
                    content = { Text("Stock") }
                )
                OutlinedButton(
                    onClick = { mainNav.onOpen(MainTab.Sales) },
                    content = { Text("Sales") }
                )
            }
            // The warning appears when either count is above zero. For example, outOfStock 0 and
            // lowStock 3 still prints "0 out of stock · 3 running low". When both counts are zero,
            // the line is hidden.
            if (state.report.outOfStock > 0 || state.report.lowStock > 0) {
                Text(
                    text = "${state.report.outOfStock} out of stock  ·  ${state.report.lowStock} running low",
                    color = Orange,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
