/*
 * Renders one lazy-list row of two equal-width cards: a cashier count taken from the report and a
 * fixed entry for PDF reports. Each tap stores a ReportSection in the shared page state, so the
 * caller can move to the Staff or Pdf section.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alvizo.pewang.company.ui.theme.Orange

internal class CashiersAndPdfItem(
    private val state: DashboardUiState,
    private val page: MutableState<ReportSection>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Both cards use weight(1f), so they split the row width equally after the 10 dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The value uses only the size of report.cashiers, so an empty list reads "0 on till".
            // The detail text is fixed.
            HubCard(
                title = "Cashiers",
                value = "${state.report.cashiers.size} on till",
                detail = "Who sold this month",
                accent = Orange,
                icon = Icons.Outlined.Groups,
                modifier = Modifier.weight(1f),
                onClick = { page.value = ReportSection.Staff }
            )
            // This card reads nothing from state. Its texts are constant, and it only links to the
            // Pdf section.
            HubCard(
                title = "PDF reports",
                value = "Share files",
                detail = "Sales and remaining stock",
                accent = Orange,
                icon = Icons.Outlined.PictureAsPdf,
                modifier = Modifier.weight(1f),
                onClick = { page.value = ReportSection.Pdf }
            )
        }
    }
}
