/*
 * Shows a sideways-scrolling row of payment filter chips that all read and write one shared
 * MutableState. A chip is selected when the state equals its key, and clicking it sets the state
 * to that key. Writing the state recomposes this row and any other code that reads the same state.
 * The first chip comes from PayFilterChipAll, which is given the same state.
 */
package alvizo.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallSplit
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PayFilterRowItem(
    private val payFilter: MutableState<String?>,
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // LazyRow lets the chips scroll sideways when they don't fit the width, with 8 dp between
        // them.
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { PayFilterChipAll(payFilter) }
            item {
                // Clicking a chip that is already selected writes the same value again, so these
                // chips never clear the filter themselves.
                FilterChip(
                    selected = payFilter.value == "cash",
                    onClick = { payFilter.value = "cash" },
                    label = { Text("Cash only") },
                    leadingIcon = { Icon(Icons.Filled.Payments, null, modifier = Modifier.size(18.dp)) },
                )
            }
            item {
                FilterChip(
                    selected = payFilter.value == "mpesa",
                    onClick = { payFilter.value = "mpesa" },
                    label = { Text("M-Pesa only") },
                    leadingIcon = { Icon(Icons.Filled.PhoneAndroid, null, modifier = Modifier.size(18.dp)) },
                )
            }
            item {
                FilterChip(
                    selected = payFilter.value == "mixed",
                    onClick = { payFilter.value = "mixed" },
                    label = { Text("Mixed") },
                    leadingIcon = { Icon(Icons.Filled.CallSplit, null, modifier = Modifier.size(18.dp)) },
                )
            }
        }
    }
}
