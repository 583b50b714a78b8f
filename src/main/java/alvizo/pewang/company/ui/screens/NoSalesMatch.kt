package alvizo.pewang.company.ui.screens

import androidx.compose.runtime.Composable
import alvizo.pewang.company.ui.EmptyState

/** Shown in the sales list when the search or payment filter hides every sale. */
@Composable
fun NoSalesMatch() {
    EmptyState("No matching sales", "Try another search or payment filter.")
}
