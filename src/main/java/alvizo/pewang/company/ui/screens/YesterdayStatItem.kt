/*
 * Shows yesterday's sales total as a small stat that fills the width of its list item.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import alvizo.pewang.company.data.Money

internal class YesterdayStatItem(
    private val state: DashboardUiState
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The total is formatted with Money.formatKes here, whereas TodayStatItem hands StatCard
        // the unformatted today total.
        MiniStat(
            label = "Yesterday",
            value = Money.formatKes(state.report.yesterdayTotal),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
