package alvizo.pewang.company.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Title shown in the receipt screen's top bar.
internal val receiptTitle: @Composable () -> Unit = {
    Text("Receipt", fontWeight = FontWeight.SemiBold)
}
