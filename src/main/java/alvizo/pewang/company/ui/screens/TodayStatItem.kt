/*
 * Shows today's total as the emphasized stat card, with receipt and piece counts as the detail
 * text, such as "12 sales · 30 pcs".
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class TodayStatItem(
    private val state: DashboardUiState
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        // The footnote comes from todayFootnote, which gets both today's delta and yesterday's
        // total.
        StatCard(
            label = "Today",
            value = state.report.todayTotal,
            detail = "${state.report.todayReceipts} sales  ·  ${state.report.todayPieces} pcs",
            deltaText = todayFootnote(
                delta = state.report.todayDelta,
                yesterdayTotal = state.report.yesterdayTotal
            ),
            emphasized = true
        )
    }
}
