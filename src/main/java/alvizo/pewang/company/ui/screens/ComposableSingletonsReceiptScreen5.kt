package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Label of the outlined "New sale" button.
internal val receiptNewSaleOutlinedButtonLabel: @Composable RowScope.() -> Unit = {
    Text("New sale")
}
