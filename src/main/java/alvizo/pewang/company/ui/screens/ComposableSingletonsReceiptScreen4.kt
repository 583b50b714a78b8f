package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Label of the filled "New sale" button.
internal val receiptNewSaleButtonLabel: @Composable RowScope.() -> Unit = {
    Text("New sale", fontWeight = FontWeight.SemiBold)
}
