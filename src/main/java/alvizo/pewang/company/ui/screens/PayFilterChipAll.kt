package alvizo.pewang.company.ui.screens

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** First chip of the payment filter row: shows every sale. */
@Composable
fun PayFilterChipAll(payFilter: MutableState<String?>) {
    FilterChip(
        selected = payFilter.value == "all",
        onClick = { payFilter.value = "all" },
        label = { Text("All") },
    )
}
