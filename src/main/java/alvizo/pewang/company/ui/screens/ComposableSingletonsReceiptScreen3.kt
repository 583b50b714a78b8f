package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Label of the "Home" text button, drawn in the on-primary colour.
internal val receiptHomeButtonLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Home",
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = FontWeight.SemiBold,
    )
}
